/*
 * Shows a nested group of cards whose visibility depends on the states of other entities.
 * updateViews gives the "parent" attribute JSON and the client's entity list to an inner adapter
 * that drives a one-column vertical list. It then clears the watched-entity list and re-checks the
 * conditions. onEntityUpdated re-checks only for entities named in a condition. When a condition
 * fails, the parent layout is collapsed and hidden.
 */
package com.zenmedor.ariela.view.lovelace;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.afollestad.ason.Ason;
import com.afollestad.ason.AsonArray;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.api.results.Entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConditionalViewHolder extends LovelaceGroupViewHolder {

    private static final String TAG = Utils.makeTAG(ConditionalViewHolder.class);

    private RecyclerView mViewRecycler;
    private RelativeLayout mParent;

    private LovelaceViewAdapter viewAdapter;

    private ArrayList<String> mEntities;

    /**
     * Builds the inner list with a one-column vertical staggered layout. The checkLayoutParams
     * override only returns the default result.
     */
    public ConditionalViewHolder(View view) {
        super(view);
        mViewRecycler = view.findViewById(R.id.view_recycler);
        mParent = view.findViewById(R.id.parent);

        viewAdapter = new LovelaceViewAdapter(mContext, true);
        StaggeredGridLayoutManager mStaggeredLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL) {
            @Override
            public boolean checkLayoutParams(RecyclerView.LayoutParams params) {
                return super.checkLayoutParams(params);
            }
        };
        mViewRecycler.setLayoutManager(mStaggeredLayoutManager);
        mViewRecycler.setAdapter(viewAdapter);
    }

    @Override
    protected void updateViews() {
        Ason parentAson = entity.attributes.getJsonObject("parent");
        Log.e(TAG, "updateViews: parent = " + parentAson);
        Log.e(TAG, "updateViews: conditions = " + entity.attributes.getJsonArray("conditions"));
        try {
            // Any exception from converting the parent config or updating the adapter is only
            // logged. The condition check below still runs.
            JSONObject temp = parentAson.toStockJson();
            viewAdapter.updateEntities(temp, mClient.getEntities());
        } catch (Exception e) {
            Log.e(TAG, "updateViews: exception = " + e.toString());
        }

        // Clearing the list makes checkConditions rebuild it from the current conditions. Until it
        // is rebuilt, onEntityUpdated re-checks for every entity.
        mEntities = null;
        checkConditions();
    }

    @Override
    public void onViewAttached() {
        // The adapter that onViewDetached let go is set again when the card comes back.
        if (mViewRecycler.getAdapter() == null)
            mViewRecycler.setAdapter(viewAdapter);
        super.onViewAttached();
    }

    @Override
    public void onViewDetached() {
        mViewRecycler.setAdapter(null);
        super.onViewDetached();
    }

    @Override
    public void onEntityUpdated(Entity entity) {
        // Once the watched list exists, updates for other entities are ignored. For example, with
        // conditions on "light.a" and "sun.sun", an update for "switch.b" returns here without
        // re-checking.
        if (mEntities != null && !mEntities.contains(entity.id))
            return;

        checkConditions();
    }

    /**
     * Looks into entity's conditions and updates view visibility accordingly
     */
    private void checkConditions() {

        // If there is no "conditions" attribute, or it cannot be converted to a stock JSON array,
        // visibility is left as it was.
        AsonArray conditions;
        if (entity.attributes.has("conditions"))
            conditions = entity.attributes.getJsonArray("conditions");
        else
            conditions = null;
        if (conditions == null)
            return;

        JSONArray conditionsArray = conditions.toStockJson();
        if (conditionsArray == null)
            return;

        // The watched entity list is built from the conditions seen at the last bind and is not
        // rebuilt if the conditions attribute changes between binds.
        if (mEntities == null) {
            mEntities = new ArrayList<>();
            for (int i = 0; i < conditionsArray.length(); i++) {
                try {
                    // A condition without an "entity" string throws here. The exception is printed
                    // and that condition adds nothing to the watched list.
                    JSONObject condition = conditionsArray.getJSONObject(i);
                    mEntities.add(condition.getString("entity"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Every condition must pass, and checking stops at the first failure. A condition passes
        // if its entity is unknown to the client or it has neither "state" nor "state_not".
        // "state" is tested in preference to "state_not". For example, [{entity:"light.a",
        // state:"on"}] with light.a "off" gives false and hides the card, while an empty array
        // leaves it shown.
        boolean canShow = true;
        for (int i = 0; i < conditionsArray.length(); i++) {
            try {
                JSONObject condition = conditionsArray.getJSONObject(i);
                final Entity conditionEntity = mClient.getEntityById(condition.getString("entity"));
                if (conditionEntity != null) {
                    if (condition.has("state")) {
                        String state = condition.getString("state");
                        if (!conditionEntity.getCurrentState().equals(state)) {
                            canShow = false;
                            break;
                        }
                    } else if (condition.has("state_not")) {
                        String state_not = condition.getString("state_not");
                        if (conditionEntity.getCurrentState().equals(state_not)) {
                            canShow = false;
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        hideParent(canShow);
    }

    /**
     * Despite the name, true shows the parent and false hides it. Hiding sets height 0 and GONE,
     * so the card takes no space. Showing restores WRAP_CONTENT and VISIBLE. The edited params are
     * passed back through setLayoutParams so the new height is applied.
     */
    private void hideParent(boolean canShow) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "hideParent: canShow = " + canShow);
        ViewGroup.LayoutParams params = mParent.getLayoutParams();
        params.height = canShow ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        mParent.setLayoutParams(params);
        int visibility = canShow ? View.VISIBLE : View.GONE;
        mParent.setVisibility(visibility);
    }
}
