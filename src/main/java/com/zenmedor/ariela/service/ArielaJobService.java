/*
 * Keeps scheduled jobs open until a state machine reports, through the websocket listener, that
 * its actions finished or that the socket closed. onStartJob only records the job parameters.
 * Whichever of those two callbacks fires first marks every recorded job finished without
 * rescheduling and empties the list.
 */
package com.zenmedor.ariela.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.service.ArielaStateMachine;
import com.zenmedor.arielacore.service.addons.HassWebSocket;

import java.util.ArrayList;

public class ArielaJobService extends JobService implements HassWebSocket.IWebsocketListener {

    private static final String TAG = Utils.makeTAG(ArielaJobService.class);

    /**
     * Jobs started but not yet finished; the job callbacks and the listener callbacks both touch
     * it, so each access holds its monitor.
     */
    private final ArrayList<JobParameters> mJobParameters = new ArrayList<>();
    private ArielaStateMachine mStateMachine;

    @Override
    public void onCreate() {
        super.onCreate();

        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "onCreate");
        }

        // Built once per service instance, so a single machine serves every job this instance runs
        // until onDestroy cleans it up.
        mStateMachine = new ArielaStateMachine(this, this);
    }

    @Override
    public void onDestroy() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "onDestroy()");
        }

        if (mStateMachine != null) {
            mStateMachine.cleanup();
            mStateMachine = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "onStartJob: called");
        }

        // Returning true tells JobScheduler the work goes on after this method returns, so the job
        // stays open until jobFinished is called from a listener callback.
        synchronized (mJobParameters) {
            mJobParameters.add(params);
            return true;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "onStopJob: called");
        }

        // returning true means the job is needed to be rescheduled, otherwise return false
        return false;
    }

    @Override
    public void onWebsocketConnected() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "onWebsocketConnected: called");
        }

        // nothing to do here ..
    }

    @Override
    public void onWebsocketDisconnected() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "onWebsocketDisconnected: called");
        }

        synchronized (mJobParameters) {
            // notify the system that the pending jobs are finished
            for (JobParameters params : mJobParameters) {
                // The false flag means a finished job is not rescheduled.
                jobFinished(params, false);
            }
            // Cleared after the loop so a later callback cannot finish the same parameters a
            // second time.
            mJobParameters.clear();
        }
    }

    @Override
    public void onEntitiesAvailable(String entities) {
        // donothing ..
    }

    @Override
    public void onEntityUpdated(String entityId) {
        // donothing ..
    }

    @Override
    public void onActionsExecuteFinished() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "onActionsExecuteFinished: called");
        }

        synchronized (mJobParameters) {
            // notify the system that the job is finished
            for (JobParameters params : mJobParameters) {
                // Same release as on disconnect: every recorded job finishes, whichever callback
                // arrives first.
                jobFinished(params, false);
            }

            mJobParameters.clear();
        }
    }

    @Override
    public void onLovelaceConfigurationChanged() {
        // do nothing
    }
}
