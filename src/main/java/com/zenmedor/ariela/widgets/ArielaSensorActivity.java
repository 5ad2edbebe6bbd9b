/*
 * Lets the user pick the entity shown by an app widget, acting as that widget's configuration
 * screen. It requires the widget id in the launch extras and reports a cancelled result until an
 * entity is chosen. Entity lists come from the shared service client and are rebuilt by
 * initGroups, initShowAll or initSubGroups. Each of these clears and refills two parallel lists,
 * sorts them and hands them to initListItems. mShowGroups decides whether a tap drills into a
 * group or picks an entity. Picking an entity runs a text size dialog and then setWidgetInfo,
 * which writes the widget views and options, sets RESULT_OK and finishes.
 */
package com.zenmedor.ariela.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.ason.Ason;
import com.google.android.material.appbar.MaterialToolbar;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.service.receivers.BootReceiver;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.common.Constants;
import com.zenmedor.arielacore.service.IServiceClientCallback;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Listens to the service client so it can react to entity delivery, authentication and websocket
 * state while the user is choosing.
 */
public class ArielaSensorActivity extends AppCompatActivity implements IServiceClientCallback {
    private static final String TAG = Utils.makeTAG(ArielaSensorActivity.class);
    /**
     * Friendly names sorted in step with mEntityListItems, so index i in one list matches index i
     * in the other; the rebuild methods use it to detect an empty result.
     */
    private final ArrayList<String> mListItems = new ArrayList<>();
    /**
     * Backing list of the adapter; the click handler indexes it by row position, so it must be
     * sorted before initListItems attaches the adapter.
     */
    private final ArrayList<Entity> mEntityListItems = new ArrayList<>();
    private ListView mListView;
    /**
     * Widget being configured; it stays INVALID_APPWIDGET_ID only when the launch intent lacks it,
     * and in that case onCreate finishes at once.
     */
    private int mAppWidgetId;
    private ServiceClient mService = null;
    /**
     * True while group rows are listed; a tap then opens the group, and Back leaves the activity
     * instead of returning to the groups.
     */
    private boolean mShowGroups = true;
    private Menu mMenu;
    /**
     * Index into the five size labels of showTextSizeDialog, from 0 for Very Small to 4 for Very
     * Large; it starts at 0 and the last choice is kept for later dialogs.
     */
    private int mTextViewsSize;
    private Context mContext;
    private RelativeLayout mLoadingBar;
    private RelativeLayout mConnectionLostLayout;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.applyTheme(this);
        setContentView(R.layout.activity_ariela_shortcut);
        MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.choose_sensor_text);
        setSupportActionBar(toolbar);
        // Leaving by any route other than a completed setWidgetInfo reports cancellation to the
        // widget host, which then drops the new widget.
        setResult(RESULT_CANCELED);
        mContext = this;
        mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            // Without a valid widget id there is nothing to configure, so the screen closes before
            // any views or listeners are set up.
            if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
                return;
            }
        } else {
            finish();
            return;
        }


        mConnectionLostLayout = (RelativeLayout) findViewById(R.id.connectionLostLayout);
        mConnectionLostLayout.setVisibility(View.GONE);

        Button connectBtn = findViewById(R.id.connectBtn);
        // Retry button: if connectServer reports success the loader is shown while entities are
        // awaited, otherwise the connection lost panel stays. mLoadingBar is assigned further
        // down, but clicks only arrive after onCreate returns.
        connectBtn.setOnClickListener(view -> {
            if (mService != null) {
                if (mService.connectServer()) {
                    mLoadingBar.setVisibility(View.VISIBLE);
                    mConnectionLostLayout.setVisibility(View.GONE);
                } else {
                    mLoadingBar.setVisibility(View.GONE);
                    mConnectionLostLayout.setVisibility(View.VISIBLE);
                }
            }
        });


        mLoadingBar = (RelativeLayout) findViewById(R.id.loadingBar);
        mLoadingBar.setVisibility(View.VISIBLE);
        mListView = (ListView) findViewById(R.id.listView);
        mListView.setVisibility(View.GONE);

        // Until the listener callbacks deliver entities, the loading bar is the only visible
        // content.
        mService = ServiceClient.getInstance(this);
        if (mService != null) {
            mService.addListener(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.widgetsmenu, menu);
        mMenu = menu;
        // Only the item that switches to the other mode is visible: Show all in group mode, Show
        // groups in flat mode.
        if (mMenu != null) {
            mMenu.findItem(R.id.action_show_all).setVisible(mShowGroups);
            mMenu.findItem(R.id.action_show_groups).setVisible(!mShowGroups);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both menu actions rebuild from the client's cached entity map; if that map is null or
        // empty the loader stays up until onEntitiesAvailable fires.
        if (id == R.id.action_show_all) {
            mListView.setVisibility(View.GONE);
            mLoadingBar.setVisibility(View.VISIBLE);
            mConnectionLostLayout.setVisibility(View.GONE);
            Map<String, Entity> objects = mService.getEntities();
            if (objects != null && !objects.isEmpty()) {
                initShowAll(objects, objects.keySet());
            }
            return true;
        }
        if (id == R.id.action_show_groups) {
            mListView.setVisibility(View.GONE);
            mLoadingBar.setVisibility(View.VISIBLE);
            mConnectionLostLayout.setVisibility(View.GONE);
            Map<String, Entity> objects = mService.getEntities();
            if (objects != null && !objects.isEmpty()) {
                initGroups(objects, objects.keySet());
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        if (mService != null) {
            mService.removeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // After drilling into a group or choosing Show all, Back returns to the group list instead
        // of closing the screen.
        if (mShowGroups) {
            super.onBackPressed();
        } else {
            mListView.setVisibility(View.GONE);
            mLoadingBar.setVisibility(View.VISIBLE);
            mConnectionLostLayout.setVisibility(View.GONE);
            Map<String, Entity> objects = mService.getEntities();
            if (objects != null && !objects.isEmpty()) {
                initGroups(objects, objects.keySet());
            }
        }

    }

    /**
     * Builds a new adapter over mEntityListItems each time a list is rebuilt and swaps the loader
     * for the list.
     */
    private void initListItems() {
        EntitiesAdapter adapter = new EntitiesAdapter(this, mEntityListItems);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener((adapterView, view, i, l) -> {
            Entity o = mEntityListItems.get(i);
            // mShowGroups is read at click time, so the same handler either opens the tapped
            // group's members or treats the row as the final choice.
            if (!mShowGroups) {
                HassUtils.applyDefaultIcon(o);
                showTextSizeDialog(o);
            } else {
                mConnectionLostLayout.setVisibility(View.GONE);
                mListView.setVisibility(View.GONE);
                mLoadingBar.setVisibility(View.VISIBLE);
                Map<String, Entity> objects = mService.getEntities();
                if (objects != null && !objects.isEmpty()) {
                    initSubGroups(o, objects, objects.keySet());
                }
            }
        });
        mListView.setVisibility(View.VISIBLE);
        mLoadingBar.setVisibility(View.GONE);
        mConnectionLostLayout.setVisibility(View.GONE);
    }

    private void showTextSizeDialog(final Entity entity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.choose_text_size);
        // The checked index is stored as soon as a row is tapped; only the positive button uses
        // it, and Cancel leaves it in place for the next dialog.
        builder.setSingleChoiceItems(new String[]{"Very Small", "Small", "Medium", "Large", "Very Large"}, mTextViewsSize, (dialog, which) -> mTextViewsSize = which);
        builder.setPositiveButton(R.string.choose_text, (dialog, which) -> {
            setWidgetInfo(entity, mTextViewsSize);
            dialog.dismiss();
        });
        builder.setNegativeButton(R.string.cancel_text, (dialog, which) -> dialog.dismiss());
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Everything after getEntityLink runs inside its callback, so the widget is updated, RESULT_OK
     * is set and the activity finishes only once the image name and URL are delivered. If
     * getEntityLink throws, the error is only logged and the screen stays open with a cancelled
     * result.
     */
    private void setWidgetInfo(final Entity entity, final int textViewsSize) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        final RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_sensor);
        views.setTextViewText(R.id.switchName, entity.getFriendlyName());
        try {
            ImageUtils.getInstance(this).getEntityLink(this, entity, (imageName, url) -> {
                String entityId = entity.id;
                // Tapping the widget sends a broadcast to BootReceiver. The action is the entity
                // id, so intents for different entities do not match, even though all use request
                // code 0, and FLAG_UPDATE_CURRENT only replaces extras of a pending intent for the
                // same entity.
                Intent clickIntent = new Intent(this, BootReceiver.class);
                clickIntent.setAction(entityId);
                clickIntent.putExtra("extra_item_id", entityId);
                PendingIntent clickPI = PendingIntent.getBroadcast(this, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.switchWidgetLayout, clickPI);

                Bundle myOptions = new Bundle();
                // Climate entities get three lines: operation mode, target temperature with one
                // decimal and unit, then the current temperature through a string resource. For
                // temperature 21.5 and unit °C the middle line is "21.5 °C", with the default
                // locale's decimal separator; a missing temperature becomes 0.0.
                if (entity.type == EntityType.SENSOR) {
                    myOptions.putString("extra_item_value", Utils.getEntityFormattedState(entity, mContext));
                } else if (entity.type == EntityType.CLIMATE) {
                    String operationMode = entity.attributes.getString("operation_mode") + "\n";
                    String targetTemperature = String.format(Locale.getDefault(), "%1$.1f %2$s", ((Number) entity.attributes.get("temperature", 0)).doubleValue(), entity.attributes.getString("unit_of_measurement")) + "\n";
                    String currentTemperature = getResources().getString(R.string.climate_current_temperature, ((Number) entity.attributes.get("current_temperature", 0)).doubleValue(), entity.attributes.getString("unit_of_measurement"));
                    myOptions.putString("extra_item_value", operationMode + targetTemperature + currentTemperature);
                } else {
                    myOptions.putString("extra_item_value", Utils.getEntityFormattedState(entity, mContext));
                }
                myOptions.putString("extra_item_id", entityId);
                myOptions.putInt("extra_item_text_size", textViewsSize);
                myOptions.putString("extra_item_name", entity.getFriendlyName());
                myOptions.putString("extra_image_name", imageName);
                myOptions.putString("extra_image_url", url);
                // updateAppWidgetOptions exists only from API level 16, so older devices receive
                // the views without these extras.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    appWidgetManager.updateAppWidgetOptions(mAppWidgetId, myOptions);
                }
                appWidgetManager.updateAppWidget(mAppWidgetId, views);

                // The result must carry the widget id for the host to accept the configuration;
                // RESULT_OK replaces the cancel set in onCreate.
                Intent result = new Intent();
                result.putExtra("extra_item_id", entityId);
                result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, result);

                Utils.updateWidgetItem(mContext, entity);
                finish();
            });

        } catch (Exception e) {
            Log.e(TAG, "exception = " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Lists the members of a tapped group as selectable entities. The pseudo id group.sensors
     * lists every entity typed SENSOR. Other groups list the entities named in their entity_id
     * attribute, skipping nested groups. A group without that attribute yields an empty list,
     * which closes the screen.
     */
    private void initSubGroups(Entity incomingObject, Map<String, Entity> objects, Set<String> keys) {
        mShowGroups = false;
        mListItems.clear();
        mEntityListItems.clear();
        List<String> subGroups = incomingObject.attributes.getList("entity_id", String.class);
        if (incomingObject.id.equals("group.sensors")) {
            for (String key : objects.keySet()) {
                Entity currentObject = objects.get(key);
                if (currentObject == null) {
                    continue;
                }
                // applyType sets the type field that every filter in this class compares.
                currentObject.applyType();
                if (currentObject.type == EntityType.SENSOR) {
                    mListItems.add(currentObject.getFriendlyName());
                    mEntityListItems.add(currentObject);
                }
            }
        } else {
            for (String key : keys) {
                Entity currentObject = objects.get(key);
                if (currentObject == null) {
                    continue;
                }
                currentObject.applyType();
                if (subGroups != null) {
                    for (String str : subGroups) {
                        // The inner loop stops at the first match, so an id repeated in entity_id
                        // still adds the entity once.
                        if (str.equals(currentObject.id) && currentObject.type != EntityType.GROUP) {
                            mListItems.add(currentObject.getFriendlyName());
                            mEntityListItems.add(currentObject);
                            break;
                        }
                    }
                }
            }
        }
        // An empty selection shows a toast and finishes, leaving the result as cancelled.
        if (mListItems.isEmpty()) {
            Toast.makeText(this, R.string.no_sensors_messages, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Both lists use the same case-insensitive ordering on friendly names, keeping them
        // aligned; for example "alpha" sorts before "Beta".
        Collections.sort(mListItems, String::compareToIgnoreCase);

        Collections.sort(mEntityListItems, (t0, t1) -> t0.getFriendlyName().compareToIgnoreCase(t1.getFriendlyName()));
        initListItems();
    }

    /**
     * Flat list of every entity except groups, regardless of type; it switches the menu to offer
     * Show groups.
     */
    private void initShowAll(Map<String, Entity> objects, Set<String> keys) {
        mShowGroups = false;
        mListItems.clear();
        mEntityListItems.clear();
        mMenu.findItem(R.id.action_show_all).setVisible(false);
        mMenu.findItem(R.id.action_show_groups).setVisible(true);
        for (String key : keys) {
            Entity currentObject = objects.get(key);
            if (currentObject == null) {
                continue;
            }
            currentObject.applyType();
            if (currentObject.type != EntityType.GROUP) {
                mListItems.add(currentObject.getFriendlyName());
                mEntityListItems.add(currentObject);
            }
        }

        if (mListItems.isEmpty()) {
            Toast.makeText(this, R.string.no_sensors_messages, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        Collections.sort(mListItems, String::compareToIgnoreCase);

        Collections.sort(mEntityListItems, (t0, t1) -> t0.getFriendlyName().compareToIgnoreCase(t1.getFriendlyName()));
        initListItems();
    }

    private void initGroups(Map<String, Entity> objects, Set<String> keys) {
        mShowGroups = true;
        mListItems.clear();
        mEntityListItems.clear();
        if (mMenu != null) {
            mMenu.findItem(R.id.action_show_all).setVisible(true);
            mMenu.findItem(R.id.action_show_groups).setVisible(false);
        }
        // Pseudo group that lists every sensor entity
        final Entity sensors = new Entity();
        sensors.id = "group.sensors";
        sensors.attributes = new Ason();
        HassUtils.applyDefaultIcon(sensors);
        mListItems.add("Sensors");
        mEntityListItems.add(sensors);
        for (String key : keys) {
            Entity currentObject = objects.get(key);
            if (currentObject == null) {
                continue;
            }
            currentObject.applyType();

            // Only entities whose getName starts with "all_" are offered as groups here.
            if (currentObject.getName().startsWith("all_")) {
                mListItems.add(currentObject.getFriendlyName());
                mEntityListItems.add(currentObject);
            }
        }

        if (mListItems.isEmpty()) {
            Toast.makeText(this, R.string.no_sensors_messages, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        Collections.sort(mListItems, String::compareToIgnoreCase);

        Collections.sort(mEntityListItems, (t0, t1) -> t0.getFriendlyName().compareToIgnoreCase(t1.getFriendlyName()));
        initListItems();
    }

    @Override
    public void onServiceConnected() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "onServiceConnected: called");
        }
        // Entities are loaded only when already authenticated; otherwise the list is filled later
        // by onEntitiesAvailable.
        if (mService.getAuthState() == Constants.AUTH_STATE_AUTHENTICATED) {
            mListView.setVisibility(View.GONE);
            mLoadingBar.setVisibility(View.VISIBLE);
            mConnectionLostLayout.setVisibility(View.GONE);
            Map<String, Entity> objects = mService.getEntities();
            if (objects != null && !objects.isEmpty()) {
                initGroups(objects, objects.keySet());
            }

        }
    }

    @Override
    public void onSwitchServerEvent() {
        finish();
    }

    @Override
    public void onLovelaceConfigurationChanged() {

    }

    /**
     * Restores the mode switch item that onWebsocketDisconnected hid, choosing it from the current
     * mode.
     */
    @Override
    public void onWebsocketConnected() {
        if (mMenu != null) {
            mMenu.findItem(R.id.action_show_all).setVisible(mShowGroups);
            mMenu.findItem(R.id.action_show_groups).setVisible(!mShowGroups);
        }
    }

    @Override
    public void onWebsocketDisconnected() {
        mConnectionLostLayout.setVisibility(View.VISIBLE);
        mLoadingBar.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        if (mMenu != null) {
            mMenu.findItem(R.id.action_show_all).setVisible(false);
            mMenu.findItem(R.id.action_show_groups).setVisible(false);
        }
    }

    @Override
    public void onEntitiesAvailable(Map<String, Entity> objects) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "onEntitiesAvailable: called");
        }
        initGroups(objects, objects.keySet());
    }

    @Override
    public void onEntityUpdated(Entity object) {

    }

    /**
     * Renders entity rows: groups show no value text, other entities show their formatted state,
     * and an empty value view is hidden so the name takes the row.
     */
    public class EntitiesAdapter extends ArrayAdapter<Entity> {

        EntitiesAdapter(Context context, ArrayList<Entity> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Entity currentObject = getItem(position);
            // A recycled row view is reused, so every field below is set again for each position.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_widget_item, parent, false);
            }

            TextView tvName = (TextView) convertView.findViewById(R.id.textViewName);
            TextView tvValue = (TextView) convertView.findViewById(R.id.textviewValue);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageLogo);

            if (currentObject != null && currentObject.type == EntityType.GROUP) {
                tvValue.setText("");
            } else {
                tvValue.setText(Utils.getEntityFormattedState(currentObject, mContext));
            }
            tvName.setText(currentObject != null ? currentObject.getFriendlyName() : "");
            if (TextUtils.isEmpty(tvValue.getText())) {
                tvValue.setVisibility(View.GONE);
            } else {
                tvValue.setVisibility(View.VISIBLE);
            }
            if (currentObject != null) {
                HassUtils.applyDefaultIcon(currentObject);
                try {
                    // The icon is delivered through a callback and scaled to a square of the
                    // icon_size dimension before it is shown; a null drawable clears the image.
                    ImageUtils.getInstance(mContext).getEntityDrawable(mContext, currentObject, drawable -> {
                        if (drawable != null) {
                            drawable.setBounds(0, 0, mContext.getResources().getDimensionPixelSize(R.dimen.icon_size), mContext.getResources().getDimensionPixelSize(R.dimen.icon_size));
                        }
                        imageView.setImageDrawable(drawable);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return convertView;
        }
    }
}
