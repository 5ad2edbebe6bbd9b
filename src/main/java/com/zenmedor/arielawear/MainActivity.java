/*
 * Runs the main screen. It requests the entity list over the wearable message channel and shows a
 * two-level list of groups and their members. A main-looper Handler repeats the request every 2
 * seconds until a broadcast receiver gets a non-empty set of entities. The receiver fills
 * mEntityMap, the one source for both list levels. initEntitiesList and initSubgroup refill the
 * shared mEntityListItems and set mShowGroups. The click handler reads that flag to decide whether
 * a tap opens a group or an AdvEntityInfoDialog.
 */
package com.zenmedor.arielawear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.wearable.activity.WearableActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.ason.Ason;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.wearable.WearMessageHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainActivity extends WearableActivity {
    private static final String TAG = Utils.makeTAG(MainActivity.class);

    /**
     * The only message the handler acts on; its value is also used to drop queued retries.
     */
    private static final int MSG_RETRIEVE_ENTITIES = 1;

    private RelativeLayout mLoadingLayout;
    private RelativeLayout mConnectionFailedLayout;
    /**
     * Rows currently shown. Each adapter built in initListItems wraps this same list, and a click
     * looks its entity up here by position.
     */
    private final ArrayList<Entity> mEntityListItems = new ArrayList<>();
    private ListView mListview;
    /**
     * Becomes true only when a received entity set is non-empty; while it is false, the handler
     * keeps polling.
     */
    private boolean mEntitiesReceived = false;
    /**
     * Keyed by entity id; filled only by the receiver and read by both list builders.
     */
    private Map<String, Entity> mEntityMap = new LinkedHashMap<>();
    /**
     * True at the top level, where a tap opens a group; false inside a group, where a tap opens
     * the details dialog or, on the Back row, returns to the top level.
     */
    private boolean mShowGroups;
    private WearMessageReceiver mWearReceiver;
    private Handler mConnectionHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mConnectionFailedLayout = (RelativeLayout) findViewById(R.id.connectionFailedView);
        mConnectionFailedLayout.setVisibility(View.GONE);
        mListview = (ListView) findViewById(R.id.listView);
        mLoadingLayout = (RelativeLayout) findViewById(R.id.loadingLayout);

        mListview.setVisibility(View.GONE);

        // Log which sensor types the device provides
        SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Probes sensor type constants 1 to 34 for a default non-wake-up sensor; the result is
        // only logged.
        for (int i = 1; i < 35; ++i) {
            if(sm.getDefaultSensor(i, false) != null) {
                Log.e(TAG, "onCreate: have sensor = " + i);
            }
        }

        Button retryBtn = (Button) findViewById(R.id.retryBtn);
        retryBtn.setOnClickListener(v -> {
        });

        Utils.setWearBuild(this, true);

        // Each MSG_RETRIEVE_ENTITIES sends one request. While no entities have arrived, it also
        // queues the next one 2000 ms later. Removing pending copies first keeps at most one retry
        // in the queue.
        mConnectionHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_RETRIEVE_ENTITIES) {
                    if (!mEntitiesReceived) {
                        WearMessageHandler.sendMessage(MainActivity.this, "/ariela_msg_get_entities", "");
                        mConnectionHandler.removeMessages(MSG_RETRIEVE_ENTITIES);

                        Message msg2 = mConnectionHandler.obtainMessage(MSG_RETRIEVE_ENTITIES);
                        mConnectionHandler.sendMessageDelayed(msg2, 2000);
                    }
                } else {
                    Log.e(TAG, "unhandled message = " + msg.what);
                }
            }
        };

        mWearReceiver = new WearMessageReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenmedor.ariela.wearable.message");
        // From TIRAMISU on, the flag form is used, and RECEIVER_NOT_EXPORTED stops other apps from
        // delivering this action; older versions use the form without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mWearReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mWearReceiver, intentFilter);
        }

        // The receiver is registered before the first request goes out, so no reply can come
        // before something listens for it.
        mConnectionHandler.removeMessages(MSG_RETRIEVE_ENTITIES);
        Message msg = mConnectionHandler.obtainMessage(MSG_RETRIEVE_ENTITIES);
        mConnectionHandler.sendMessage(msg);
    }

    @Override
    public void onDestroy() {
        // The catch covers unregisterReceiver throwing when the receiver is not registered.
        // Pending retries are cancelled here, so polling stops with the activity.
        mConnectionHandler.removeMessages(MSG_RETRIEVE_ENTITIES);
        if (mWearReceiver != null) {
            try {
                unregisterReceiver(mWearReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "onDestroy: exception while trying to unregister receiver. e = " + e.toString());
            }
        }
        super.onDestroy();
    }

    /**
     * Builds a fresh adapter over mEntityListItems on each call and swaps the loading views for
     * the list. The click handler reads mShowGroups when tapped, so one handler serves both
     * levels.
     */
    private void initListItems() {
        EntityAdapter entitiesAdapter = new EntityAdapter(this, mEntityListItems);

        mListview.setAdapter(entitiesAdapter);

        mListview.setOnItemClickListener((parent, view, position, id) -> {
            Entity entity = mEntityListItems.get(position);

            if (mShowGroups) {
                initSubgroup(entity);
            } else {
                // The Back row is known by the synthetic id that initSubgroup gives it.
                if (entity.id.equals("get_back")) {
                    initEntitiesList();
                    return;
                }
                AdvEntityInfoDialog dialog = new AdvEntityInfoDialog(entity, MainActivity.this);
                dialog.show();
            }
        });

        mLoadingLayout.setVisibility(View.GONE);
        mConnectionFailedLayout.setVisibility(View.GONE);
        mListview.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the list with one group's members, led by a Back row. The Back row stays first and the
     * members after it are sorted by name.
     */
    private void initSubgroup(Entity aEntity) {
        // Cleared first, so the next tap, even on the Back row, is handled as an entity tap.
        mShowGroups = false;
        mEntityListItems.clear();

        Entity backEnt = new Entity();
        backEnt.id = "get_back";
        backEnt.attributes = new Ason();
        backEnt.attributes.put("icon", "mdi:home-assistant");
        backEnt.attributes.put("friendly_name", "   Back   ");
        HassUtils.applyDefaultIcon(backEnt);
        mEntityListItems.add(backEnt);

        // The tapped id selects the filter. all_items lists every non-group entity and all_sensors
        // only sensors. Any other group lists the ids in its entity_id attribute that exist in
        // mEntityMap; unknown ids are dropped.
        String query = aEntity.id;
        Set<String> entityIds = mEntityMap.keySet();
        if ("all_items".equals(query)) {
            for (String aKey : entityIds) {
                Entity entity = mEntityMap.get(aKey);
                if (entity == null) {
                    continue;
                }

                entity.applyType();
                if (entity.type != EntityType.GROUP) {
                    mEntityListItems.add(entity);
                }
            }
        } else if ("all_sensors".equals(query)) {
            for (String aKey : entityIds) {
                Entity value = mEntityMap.get(aKey);
                if (value == null) {
                    continue;
                }
                value.applyType();
                if (value.type == EntityType.SENSOR) {
                    mEntityListItems.add(value);
                }
            }
        } else {
            List<String> idList = aEntity.attributes.getList("entity_id", String.class);
            if (idList != null) {
                for (String aKey : idList) {
                    Entity entity = mEntityMap.get(aKey);
                    if (entity != null) {
                        mEntityListItems.add(entity);
                    }
                }
            }
        }

        // subList is a view onto the list, so sorting it reorders the members in place and never
        // touches index 0.
        Collections.sort(mEntityListItems.subList(1, mEntityListItems.size()), (a, b) -> a.getFriendlyName().compareToIgnoreCase(b.getFriendlyName()));

        // runOnUiThread runs the block at once when already on the UI thread, as after a list
        // click, and posts it otherwise.
        runOnUiThread(() -> initListItems());
    }

    /**
     * Top level: the two pseudo-groups plus every group entity. Calling
     * this again rebuilds the list from mEntityMap.
     */
    private void initEntitiesList() {
        mEntityListItems.clear();
        Set<String> entityIds = mEntityMap.keySet();

        // The pseudo-groups are plain Entity objects with ids that initSubgroup recognises. They
        // are sorted along with the real groups, so they are not pinned to the top.
        Entity everything = new Entity();
        everything.id = "all_items";
        everything.attributes = new Ason();
        everything.attributes.put("friendly_name", "All Items");
        everything.attributes.put("icon", "mdi:home-assistant");
        HassUtils.applyDefaultIcon(everything);
        mEntityListItems.add(everything);

        Entity allSensors = new Entity();
        allSensors.id = "all_sensors";
        allSensors.attributes = new Ason();
        allSensors.attributes.put("icon", "mdi:home-assistant");
        allSensors.attributes.put("friendly_name", "Sensors");
        HassUtils.applyDefaultIcon(allSensors);
        mEntityListItems.add(allSensors);

        for (String aKey : entityIds) {
            Entity entity = mEntityMap.get(aKey);
            if (entity == null) {
                continue;
            }
            entity.applyType();
            if (entity.type == EntityType.GROUP) {
                mEntityListItems.add(entity);
            }
        }

        Collections.sort(mEntityListItems, (a, b) -> a.getFriendlyName().compareToIgnoreCase(b.getFriendlyName()));

        // Set before the list is shown, so the first tap on the new list opens a group.
        mShowGroups = true;
        runOnUiThread(() -> initListItems());
    }

    /**
     * Acts only on the set-entities path; other paths fall through the switch with no effect.
     */
    private class WearMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context aContext, Intent aIntent) {
            String messagePath = aIntent.hasExtra("message") ? aIntent.getStringExtra("message") : "";
            if (TextUtils.isEmpty(messagePath)) {
                Log.e(TAG, "onReceive: null message");
                return;
            }
            if (Utils.DEBUG) {
                Log.d(TAG, "onReceive: message = " + messagePath);
            }

            switch (messagePath) {
                case "/ariela_msg_set_entities": {
                    Object resultObj = Utils.getObjectResultFromString(aIntent.getStringExtra("data"));
                    if (resultObj == null) {
                        Log.e(TAG, "onRequestResult: null result");
                        return;
                    }

                    // Cleared before extraction, so entities missing from a new reply disappear.
                    // An unparsable reply returns earlier and keeps the previous map and list.
                    mEntityMap.clear();
                    HassUtils.extractEntitiesFromStateResult(resultObj, mEntityMap);
                    initEntitiesList();

                    // A non-empty reply ends the polling, because the next handler message sees
                    // the flag and queues nothing more.
                    mEntitiesReceived = mEntityMap.size() > 0;
                } break;
            }
        }
    }

    /**
     * Binds each entity's name, state and icon into a list_entity_item row, reusing convertView
     * when the ListView supplies one.
     */
    public class EntityAdapter extends ArrayAdapter<Entity> {
        private Context mContext;

        public EntityAdapter(Context context, ArrayList<Entity> entities) {
            super(context, 0, entities);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            Entity entity = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_entity_item, parent, false);
            }

            TextView entityNameView = (TextView) convertView.findViewById(R.id.textViewName);
            TextView valueView = (TextView) convertView.findViewById(R.id.textviewValue);
            ImageView entityLogoView = (ImageView) convertView.findViewById(R.id.imageLogo);
            // Groups show no state, and the value view is hidden whenever its text is empty, which
            // also covers an entity with an empty state.
            if (entity.type == EntityType.GROUP) {
                valueView.setText("");
            } else {
                valueView.setText(entity.getCurrentState());
            }
            if (TextUtils.isEmpty(valueView.getText())) {
                valueView.setVisibility(View.GONE);
            } else {
                valueView.setVisibility(View.VISIBLE);
            }

            entityNameView.setText(entity.getFriendlyName());
            HassUtils.applyDefaultIcon(entity);

            try {
                // If the lookup throws, the trace is printed and a reused row keeps whatever image
                // it already had.
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity, entityLogoView::setImageDrawable);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }
}
