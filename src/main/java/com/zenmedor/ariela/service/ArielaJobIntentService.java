/*
 * Runs widget-item, location, NFC and boot work in the background through the androidx
 * JobIntentService queue. enqueueWork first sends climate items to their options screen, then
 * queues everything else under one job ID. onHandleWork either forwards an item, location or NFC
 * intent to the running ArielaService, or hands it to a local state machine and blocks the worker
 * thread until the listener callbacks report back or 20 seconds pass. A boot intent only
 * reschedules server updates.
 */
package com.zenmedor.ariela.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.ClimateOptionsActivity;
import com.zenmedor.arielacore.service.ArielaService;
import com.zenmedor.arielacore.service.ArielaStateMachine;
import com.zenmedor.arielacore.service.addons.HassWebSocket;

import java.util.concurrent.atomic.AtomicBoolean;

public class ArielaJobIntentService extends JobIntentService implements HassWebSocket.IWebsocketListener {
    private static final String TAG = Utils.makeTAG(ArielaJobIntentService.class);

    /**
     * The androidx queue needs the same job ID on every enqueue for this service class, so this
     * value stays fixed.
     */
    private static final int JOB_ID = 1;       // Unique ID for the worker

    /**
     * Written by the listener callbacks while onHandleWork polls it on the worker thread, so it is
     * atomic to keep that write visible.
     */
    private AtomicBoolean mActionExecuted = new AtomicBoolean(false);
    /**
     * Created on the first item handled while ArielaService is not running, and reused for later
     * items until onDestroy cleans it up.
     */
    private ArielaStateMachine mStateMachine;

    public static void enqueueWork(Context context, Intent work) {
        if (work == null) {
            Log.e(TAG, "enqueueWork: null work intent");
            return;
        }

        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "enqueueWork: work = " + work.getAction());
        }

        // Any id containing "climate." opens ClimateOptionsActivity with the id as both item and
        // name, and the intent is never queued; NEW_TASK is required when starting an activity
        // from a non-activity context.
        if (work.hasExtra("extra_item_id")) {
            String itemId = work.getStringExtra("extra_item_id");
            if (!TextUtils.isEmpty(itemId) && itemId.contains("climate.")) {
                Intent climateIntent = new Intent(context, ClimateOptionsActivity.class);
                climateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                climateIntent.putExtra("extra_climate_item", itemId);
                climateIntent.putExtra("extra_climate_name", itemId);
                context.startActivity(climateIntent);
                return;
            }
        }
        enqueueWork(context, ArielaJobIntentService.class, JOB_ID, work);
    }

    @Override
    public void onDestroy() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "onDestroy(): called");
        }

        if (mStateMachine != null) {
            mStateMachine.cleanup();
            mStateMachine = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (intent == null) {
            Log.e(TAG, "onHandleWork: null intent");
            return;
        }

        String action = intent.getAction();

        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "onHandleWork: action = " + action);
        }

        // Item, location-update and NFC intents share this path; any other action falls through to
        // the boot check.
        if (intent.hasExtra("extra_item_id") ||
                "com.zenmedor.arielacore.location.update".equals(action) ||
                "com.zenmedor.arielacore.nfc.tagread".equals(action)) {

            // The intent is retargeted at the running service and delivered through a
            // PendingIntent; from Android O the foreground-service variant is used because
            // background service starts are restricted there.
            if (com.zenmedor.arielacore.common.Utils.isArielaServiceRunning(this, ArielaService.class)) {
                // ariela is already running, forward the event to the service
                intent.setClass(this, ArielaService.class);

                PendingIntent pending;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    pending = PendingIntent.getForegroundService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    pending = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                try {
                    pending.send();
                } catch (PendingIntent.CanceledException e) {
                    Log.e(TAG, "onHandleWork: pending intent ex = " + e.toString());
                }
            } else {
                if (mStateMachine == null) {
                    mStateMachine = new ArielaStateMachine(this, this);
                }

                if (mStateMachine == null) {
                    Log.e(TAG, "onHandleWork: null state machine");
                    return;
                }

                // Cleared before queueing so that a true left over from an earlier item cannot end
                // the wait at once.
                mActionExecuted.set(false);

                mStateMachine.addQueueAction(intent);

                // Each pass sleeps 100 ms and takes 100 from this budget, so the wait lasts at
                // most 200 passes (20000 / 100) before the loop gives up.
                int timeout = 20 * 1000;    // 20 seconds

                while (!mActionExecuted.get()) {
                    if (timeout > 0) {
                        timeout -= 100;
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        Log.e(TAG, "onHandleWork: timeout occurred");
                        break;
                    }
                }
                Log.e(TAG, "onHandleWork: finish");
            }
            return;
        }

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // reschedule the server updates after a reboot
            Utils.scheduleServerUpdates(this);
        }
    }

    @Override
    public void onWebsocketConnected() {
        // donothing ..
    }

    @Override
    public void onWebsocketDisconnected() {
        // A disconnect also ends the wait, so a lost connection does not hold the worker for the
        // full timeout.
        mActionExecuted.set(true);
    }

    @Override
    public void onActionsExecuteFinished() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "onActionsExecuteFinished: called()");
        }

        mActionExecuted.set(true);
    }

    @Override
    public void onLovelaceConfigurationChanged() {
        // do nothing
    }

    @Override
    public void onEntitiesAvailable(String entities) {
        // do nothing
    }

    @Override
    public void onEntityUpdated(String entityId) {
        // do nothing
    }
}
