/*
 * Shows a stack of child cards side by side, or one under another when "settings_force_vertical"
 * is on, which is the default. The child cards come from the "parent" attribute JSON, given to an
 * inner adapter with the client's entities. In horizontal mode, the layout manager's
 * checkLayoutParams override sizes each child to a share of the list width. The adapter is removed
 * on detach and set again on attach.
 */
package com.zenmedor.ariela.view.lovelace;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.afollestad.ason.Ason;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;

import org.json.JSONObject;

public class HorizontalStackViewHolder extends LovelaceGroupViewHolder {

    private static final String TAG = Utils.makeTAG(HorizontalStackViewHolder.class);

    private Context mContext;
    private RecyclerView mViewRecycler;
    private LovelaceViewAdapter viewAdapter;

    public HorizontalStackViewHolder(View view) {
        super(view);
        mContext = view.getContext();
        mViewRecycler = view.findViewById(R.id.view_recycler);
        viewAdapter = new LovelaceViewAdapter(mContext, true);
        // The orientation is read once, in the constructor, so changing the setting later does not
        // affect holders that already exist.
        boolean forceVertical = Utils.getSharedBooleanValue(mContext, "settings_force_vertical", true);
        mViewRecycler.setLayoutManager(new StaggeredGridLayoutManager(1, forceVertical ? StaggeredGridLayoutManager.VERTICAL : StaggeredGridLayoutManager.HORIZONTAL) {
            @Override
            public boolean checkLayoutParams(RecyclerView.LayoutParams params) {
                // In horizontal mode with more than one card, each child's width is the list width
                // divided by the number of cards to show, using integer division. For example, 900
                // px with setting "3" gives 300 px. With setting "0" and 4 cards it gives 225 px.
                // The count is at least 2 here, so the division cannot be by zero.
                if (!forceVertical && viewAdapter.getNumberOfCards() > 1) {
                    params.width = getWidth() / getNumberOfShowingCards();
                }
                return super.checkLayoutParams(params);
            }
        });
        mViewRecycler.setAdapter(viewAdapter);
    }

    /**
     * "0" or any unrecognised value means show all cards at once. "1" to "5" fix the count, so
     * cards beyond it lie past the list width in the horizontal list.
     */
    private int getNumberOfShowingCards() {
        switch (Utils.getSharedStringValue(mContext, "settings_horizontal_card_items", "0")) {
            case "0":
                return viewAdapter.getNumberOfCards();
            case "1":
                return 1;
            case "2":
                return 2;
            case "3":
                return 3;
            case "4":
                return 4;
            case "5":
                return 5;
        }

        return viewAdapter.getNumberOfCards();
    }

    @Override
    protected void updateViews() {
        Ason parentAson = entity.attributes.getJsonObject("parent");
        try {
            // Any exception from converting the parent config or updating the adapter is only
            // logged.
            JSONObject temp = parentAson.toStockJson();
            viewAdapter.updateEntities(temp, mClient.getEntities());
        } catch (Exception e) {
            Log.e(TAG, "updateViews: exception = " + e.toString());
        }
    }

    @Override
    public void onViewAttached() {
        // Sets back the adapter that onViewDetached removed.
        if (mViewRecycler.getAdapter() == null)
            mViewRecycler.setAdapter(viewAdapter);
        super.onViewAttached();
    }

    @Override
    public void onViewDetached() {
        // Removing the adapter empties the inner list while the holder is detached. onViewAttached
        // restores it.
        mViewRecycler.setAdapter(null);
        super.onViewDetached();
    }
}
