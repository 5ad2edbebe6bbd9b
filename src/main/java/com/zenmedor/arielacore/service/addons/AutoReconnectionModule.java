/*
 * Schedules reconnection attempts to the server after the websocket drops, on a private background
 * HandlerThread. Each disconnect or failed attempt posts a single delayed MSG_RECONNECT. The delay
 * grows in 5-second steps from 10 s up to 120 s, and a successful connection resets it to 10 s.
 * handleAutoReconnect runs on that thread, calls connectServer only while not authenticated, and
 * reschedules itself when the call fails. cleanup drops any pending attempt and quits the thread.
 */
package com.zenmedor.arielacore.service.addons;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.zenmedor.arielacore.common.Constants;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.ArielaStateMachine;

public class AutoReconnectionModule extends AbstractAddon
{
    private static final String TAG = Utils.makeTAG(AutoReconnectionModule.class);

    private final HandlerThread mHandlerThread = new HandlerThread("AutoReconnectionThread");
    private Handler mHandler = null;

    private static final int MSG_RECONNECT = 1;

    /**
     * Backoff in milliseconds for the next scheduled attempt, grown after each use and shared by
     * the disconnect callback and the handler thread.
     */
    private int mDelay;

    public AutoReconnectionModule(ArielaStateMachine service)
    {
        super(service);

        if (Utils.DEBUG) {
            Log.d(TAG, "onCreate: called");
        }

        mDelay = 10000;
        // The thread must be started before getLooper is called, since the Handler is bound to
        // that looper.
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what) {
                    case MSG_RECONNECT:
                        handleAutoReconnect();
                        break;

                        default:
                            Log.e(TAG, "unhandled message = " + msg.what);
                            break;
                }
            }
        };
    }

    /**
     * Returns false when Utils.getWearBuild reports true, otherwise the auto-reconnect setting.
     */
    public static boolean canCreate(Context context)
    {
        boolean wearBuild = Utils.getWearBuild(context);
        if (wearBuild) {
            Log.e(TAG, "canCreate: wear app not supported");
            return false;
        }

        boolean autoReconnect = Utils.isAutoReconnectEnabled(context);

        if (Utils.DEBUG) {
            Log.d(TAG, "canCreate: auto - reconnection = " + autoReconnect);
        }

        return autoReconnect;
    }

    @Override
    public String getTAG()
    {
        return TAG;
    }

    @Override
    public void onWebsocketConnected()
    {
        // reset the reconnect delay
        mDelay = 10000;
    }

    @Override
    public void onWebsocketDisconnected()
    {
        if (Utils.DEBUG) {
            Log.d(TAG, "onWebsocketDisconnected: called");
        }

        // Removing first keeps at most one pending attempt, so repeated disconnects restart the
        // timer instead of stacking attempts.
        mHandler.removeMessages(MSG_RECONNECT);
        Message msg = mHandler.obtainMessage(MSG_RECONNECT);
        mHandler.sendMessageDelayed(msg, mDelay);
        // The delay is used before it grows: 10000, 15000, … 115000, then 120000. After that,
        // 120000 is no longer below the limit, so it stays fixed.
        if (mDelay < 120000) {
            mDelay += 5000;
        }
    }

    @Override
    public void onEntityUpdated(String entity)
    {

    }

    @Override
    public void onEntitiesAvailable()
    {

    }

    @Override
    public void onActionsExecuteFinished()
    {

    }

    @Override
    public void cleanup()
    {
        if (Utils.DEBUG) {
            Log.d(TAG, "cleanup: called");
        }

        // Cancels the pending attempt before quitting so no reconnect runs after cleanup.
        mHandler.removeMessages(MSG_RECONNECT);
        mHandlerThread.quit();
    }

    private void handleAutoReconnect()
    {
        if (mService == null) {
            Log.e(TAG, "handleAutoReconnect: null service");
            return;
        }

        if (Utils.DEBUG) {
            Log.d(TAG, "handleAutoReconnect: trying to reconnect to server");
        }

        // Connects only while not authenticated; if the state changed before the timer fired, the
        // attempt is just logged and dropped.
        if (mService.getAuthState() == Constants.AUTH_STATE_NOT_AUTHENTICATED) {
            boolean result = mService.connectServer();
            if (Utils.DEBUG) {
                Log.d(TAG, "handleAutoReconnect: result = " + result);
            }

            // On success nothing is rescheduled; the delay is reset only by onWebsocketConnected.
            if (!result) {
                if (Utils.DEBUG) {
                    Log.d(TAG, "handleAutoReconnect: failed, postponing the connection");
                }

                // Uses the same one-pending-message scheduling and backoff as a disconnect, so
                // failures keep retrying at growing intervals up to the cap.
                mHandler.removeMessages(MSG_RECONNECT);
                Message msg = mHandler.obtainMessage(MSG_RECONNECT);
                mHandler.sendMessageDelayed(msg, mDelay);
                if (mDelay < 120000) {
                    mDelay += 5000;
                }
            }
        } else {
            Log.e(TAG, "handleAutoReconnect: server is connected");
        }
    }
}
