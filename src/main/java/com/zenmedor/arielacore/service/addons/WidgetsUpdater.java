/*
 * Refreshes home-screen widgets of one provider class when the websocket connects, when an entity
 * changes and when a batch of actions finishes. For each widget id of that provider, it reads the
 * stored item id from the widget's options and posts a lookup-and-update task to a private
 * background thread. The thread starts in the constructor and is stopped in cleanup, after which
 * mHandler is null and refreshes are dropped. canCreate rejects wear builds.
 */
package com.zenmedor.arielacore.service.addons;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.ArielaStateMachine;

public class WidgetsUpdater extends AbstractAddon {
    private static final String TAG = Utils.makeTAG(WidgetsUpdater.class);
    /**
     * The provider is named by a string in another package, so the ComponentName is built from
     * this name rather than from a class literal.
     */
    private static final String SENSOR_WIDGET_CLASS = "com.zenmedor.ariela.widgets.SensorWidget";
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    public WidgetsUpdater(ArielaStateMachine service) {
        super(service);
        // Entity lookups and widget updates run on this thread, not on the caller's thread.
        mHandlerThread = new HandlerThread("WidgetsUpdaterThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    public static boolean canCreate(Context context) {
        if (Utils.getWearBuild(context)) {
            Log.e(TAG, "canCreate: wear app not supported");
            return false;
        }
        return true;
    }

    @Override
    public void cleanup() {
        // Quitting the looper discards posted tasks that have not run. Nulling mHandler makes
        // later refresh calls return early.
        mHandlerThread.quit();
        mHandlerThread = null;
        mHandler = null;
    }

    @Override
    public void onWebsocketConnected() {
        updateRemoteShortcuts();
    }

    @Override
    public void onWebsocketDisconnected() {

    }

    @Override
    public void onEntitiesAvailable() {

    }

    @Override
    public void onEntityUpdated(String entity_id) {
        updateRemoteShortcuts();
    }

    @Override
    public void onActionsExecuteFinished() {
        updateRemoteShortcuts();
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    private void updateRemoteShortcuts() {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(mService.getContext().getApplicationContext());
        if (widgetManager == null) {
            Log.e(TAG, "updateSwitchShortcuts: null manager");
            return;
        }
        int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(mService.getContext(), SENSOR_WIDGET_CLASS));
        if (appWidgetIds == null || appWidgetIds.length == 0) {
            Log.e(TAG, "updateSwitchShortcuts: null items");
            return;
        }
        for (int i = 0; i < appWidgetIds.length; i++) {
            // Checked on each pass, so the loop stops early if cleanup has already nulled the
            // handler.
            if (mHandler == null) {
                Log.e(TAG, "updateRemoteShortcuts: null handler");
                return;
            }
            Bundle bundle = widgetManager.getAppWidgetOptions(appWidgetIds[i]);
            // Widgets without an "extra_item_id" option are skipped, and the loop moves on to the
            // next one.
            if (bundle == null || TextUtils.isEmpty(bundle.getString("extra_item_id"))) {
                Log.e(TAG, "updateRemoteShortcuts: null bundle or empty extra item ID = " + appWidgetIds[i]);
                continue;
            }
            // The task reads the id again, then updates the widget only if the entity it gets back
            // has the same non-empty id.
            mHandler.post(() -> {
                Entity entity = mService.getEntityByID(bundle.getString("extra_item_id"));
                if (entity != null && !TextUtils.isEmpty(entity.id) && entity.id.equals(bundle.getString("extra_item_id"))) {
                    Utils.updateWidgetItem(mService.getContext(), entity);
                }
            });
        }
    }
}
