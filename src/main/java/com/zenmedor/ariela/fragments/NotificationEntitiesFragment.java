/*
 * Manages the user's list of entities chosen for notifications, at most five, and stores their ids
 * as a JSON array string in the shared setting "setting_notification_entities". When the view is
 * created, the stored ids are parsed and resolved through the ServiceClient into Entity objects,
 * and ids the client can't resolve are dropped. The floating button opens an EntityChooserDialog
 * whose callback appends the pick, and each row's remove button deletes its entity. Both paths
 * rewrite the whole setting from mEntities. EntitiesAdapter wraps that same list, so
 * notifyDataSetChanged is all that is needed to redraw it.
 */
package com.zenmedor.ariela.fragments;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;
import com.zenmedor.ariela.moreoptions.EntityChooserDialog;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationEntitiesFragment extends BaseConfigFragment {

    private static final String TAG = Utils.makeTAG(NotificationEntitiesFragment.class);
    /**
     * Checked in showEntitiesDialog before the chooser opens, so the sixth pick is refused rather
     * than trimmed later.
     */
    private static final int MAX_ENTITIES = 5;
    private ListView mNotificationList;
    private EntitiesAdapter mAdapter;
    /**
     * The same instance backs EntitiesAdapter, so it must be filled before initNotificationList
     * runs and mutated only alongside notifyDataSetChanged.
     */
    private ArrayList<Entity> mEntities;
    private EntityChooserDialog mEntityChooseDialog;


    @Override
    protected void onViewCreated() {
        mNotificationList = findViewById(R.id.notificationList);
        if (mNotificationList != null) {
            mNotificationList.setEmptyView(findViewById(R.id.textViewEmpty));
        }

        FloatingActionButton fab = findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(view -> showEntitiesDialog());
        }
        ServiceClient client = ServiceClient.getInstance(mActivity);
        String entitiesStr = Utils.getSharedStringValue(mActivity,
                "setting_notification_entities", "");
        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onViewCreated: entities= " + entitiesStr);
        mEntities = new ArrayList<>();
        // A missing or empty setting leaves the list empty. On malformed JSON the error is logged,
        // and ids read before the failure stay loaded.
        if (!TextUtils.isEmpty(entitiesStr)) {
            try {
                JSONArray jArr = new JSONArray(entitiesStr);
                for (int i = 0; i < jArr.length(); i++) {
                    // Ids the client doesn't know return null and are skipped, so they disappear
                    // from the setting the next time it is rewritten.
                    Entity entity = client.getEntityById(jArr.getString(i));
                    if (entity != null) {
                        mEntities.add(entity);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "onViewCreated: exception = " + e.toString());
            }
        }
        initNotificationList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // An open chooser is closed when the fragment pauses and returns only when the button is
        // pressed again.
        if (mEntityChooseDialog != null && mEntityChooseDialog.isShowing()) {
            mEntityChooseDialog.dismiss();
        }
    }

    private void showEntitiesDialog() {
        // With MAX_ENTITIES at 5, a press while five entities are listed shows the toast and opens
        // no dialog.
        if (mEntities != null && mEntities.size() == MAX_ENTITIES) {
            Toast.makeText(mActivity, R.string.notification_entities_max_reached, Toast.LENGTH_LONG).show();
            return;
        }
        // Closes any chooser still showing before replacing the field, so only one chooser is
        // tracked and visible.
        if (mEntityChooseDialog != null && mEntityChooseDialog.isShowing()) {
            mEntityChooseDialog.dismiss();
        }
        mEntityChooseDialog = new EntityChooserDialog(mActivity,
                entity -> addNotificationEntity(entity));
        mEntityChooseDialog.show();
    }

    private void addNotificationEntity(Entity entity) {
        // Nothing checks for duplicates, so picking the same entity twice lists it twice and saves
        // its id twice.
        mEntities.add(entity);
        mAdapter.notifyDataSetChanged();
        // The array is rebuilt from the whole list in display order; for example, entities a.x and
        // b.y are saved as ["a.x","b.y"].
        JSONArray jArr = new JSONArray();
        for (int i = 0; i < mEntities.size(); i++) {
            jArr.put(mEntities.get(i).id);
        }
        Utils.setSharedValue(mActivity, "setting_notification_entities", jArr.toString());
    }

    private void removeEntity(Entity entity) {
        // ArrayList.remove drops only the first element equal to the entity, then the setting is
        // rewritten the same way as in addNotificationEntity.
        mEntities.remove(entity);
        mAdapter.notifyDataSetChanged();
        JSONArray jArr = new JSONArray();
        for (int i = 0; i < mEntities.size(); i++) {
            jArr.put(mEntities.get(i).id);
        }
        Utils.setSharedValue(mActivity, "setting_notification_entities", jArr.toString());
    }

    private void initNotificationList() {
        mAdapter = new EntitiesAdapter(mActivity, mEntities);
        mNotificationList.setAdapter(mAdapter);
        mNotificationList.setVisibility(View.VISIBLE);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_notification_entities_layout;
    }

    private class EntitiesAdapter extends ArrayAdapter<Entity> {

        EntitiesAdapter(Context context, ArrayList<Entity> entities) {
            super(context, 0, entities);
        }

        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Recycled rows keep no holder, so every view lookup and the remove listener are
            // redone on each bind, and the listener always targets this position's entity.
            final Entity modelItem = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_widget_item_stylable, parent, false);
            }
            TextView name = convertView.findViewById(R.id.textViewName);
            TextView value = convertView.findViewById(R.id.textviewValue);
            ImageView icon = convertView.findViewById(R.id.imageLogo);
            ImageButton removeBtn = convertView.findViewById(R.id.removeBtn);
            removeBtn.setVisibility(View.VISIBLE);
            removeBtn.setOnClickListener(view -> {
                removeEntity(modelItem);
            });
            value.setText(Utils.getEntityFormattedState(modelItem, mActivity));
            value.setVisibility(View.VISIBLE);
            name.setText(modelItem != null ? modelItem.getFriendlyName() : "");
            if (modelItem != null) {
                // The default icon is applied before the drawable is requested, so the lookup and
                // the later hasDefaultIcon check in updateColor see the same icon.
                HassUtils.applyDefaultIcon(modelItem);
                try {
                    ImageUtils.getInstance(mActivity).getEntityDrawable(mActivity, modelItem,
                            bm -> {
                                icon.setImageDrawable(bm);
                                updateColor(icon, modelItem);
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return convertView;
        }

        /**
         * For switches and sensors, a custom icon is left untinted, and a default icon is tinted
         * with the on or off theme colour depending on whether the current state equals
         * HassUtils.getOnState. For every other type, default icons always get the off tint and
         * custom icons none.
         */
        protected void updateColor(ImageView icon, Entity mEntity) {
            if (icon == null) return;
            if (mEntity == null) return;
            if (mEntity.type == EntityType.SWITCH || mEntity.type == EntityType.SENSOR) {
                boolean on = mEntity.getCurrentState().equals(HassUtils.getOnState(mEntity, true));
                if (!mEntity.hasDefaultIcon()) {
                    icon.setColorFilter(null);
                } else if (!on) {
                    icon.setColorFilter(Utils.getColorFilter(Utils.getThemeColor(mActivity, R.attr.sensor_tint_off)));
                } else {
                    icon.setColorFilter(Utils.getColorFilter(Utils.getThemeColor(mActivity, R.attr.sensor_tint_on)));
                }
            } else {
                if (mEntity.hasDefaultIcon()) {
                    icon.setColorFilter(Utils.getColorFilter(Utils.getThemeColor(mActivity, R.attr.sensor_tint_off)));
                } else {
                    icon.setColorFilter(null);
                }
            }
        }
    }
}
