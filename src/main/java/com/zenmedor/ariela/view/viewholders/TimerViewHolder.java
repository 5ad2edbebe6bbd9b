/*
 * Shows a live countdown for a timer entity. updateViews reads the state, loads the total from the
 * remaining or duration attribute and starts a java.util.Timer that fires every second on a
 * background thread. Each tick posts a runnable to the main thread, which advances mElapsed and
 * writes mDuration minus mElapsed, so the shared counters are only changed on the main thread.
 * Pausing freezes the count without stopping the ticker, idle stops it, and onViewDetached cancels
 * it.
 */
package com.zenmedor.ariela.view.viewholders;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AdvEntityInfoDialog;
import com.zenmedor.ariela.moreoptions.EntityEditorDialog;
import com.zenmedor.arielacore.api.HassUtils;

import java.util.Timer;
import java.util.TimerTask;

public class TimerViewHolder extends TextViewHolder {
    private static final String TAG = Utils.makeTAG(TimerViewHolder.class);
    private static final String ACTIVE = "active";
    private static final String PAUSED = "paused";
    private static final String IDLE = "idle";

    private final TextView value;

    /**
     * mDuration is the total in seconds parsed from the attributes; mElapsed counts ticks since
     * the last active update, and the shown value is their difference.
     */
    private long mDuration;
    private long mElapsed;
    /**
     * While true, ticks leave mElapsed unchanged and the display gains the paused label.
     */
    private boolean mPaused;

    /**
     * Null whenever no ticker is running; stopTimer sets it back to null after cancelling.
     */
    private Timer mTimer;

    public TimerViewHolder(View itemView) {
        super(itemView);

        this.value = itemView.findViewById(R.id.value);
        RelativeLayout contentLayout = itemView.findViewById(R.id.content);
        contentLayout.setOnClickListener(v -> {
            new AdvEntityInfoDialog(entity, value.getContext()).show();
        });
        contentLayout.setOnLongClickListener(view -> {
            HassUtils.retrieveEntityConfiguration(mContext, entity.id, response -> {
                new EntityEditorDialog(mContext, entity, response).show();
            });
            return true;
        });
    }

    /**
     * Leading zero units are dropped. Example: 3725 gives 1 hour, 2 minutes, 5 seconds and
     * "01:02:05"; 125 gives "02:05"; 45 gives "45".
     */
    private String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;

        String time;
        if (hours > 0)
            time = String.format("%02d:%02d:%02d", hours, minutes, secs);
        else if (minutes > 0)
            time = String.format("%02d:%02d", minutes, secs);
        else
            time = String.format("%02d", secs);

        return time;
    }

    @Override
    protected void updateViews() {
        super.updateViews();

        String state = entity.getCurrentState();
        // States other than active, paused and idle leave the ticker and the counters untouched.
        switch (state) {
            case ACTIVE:
                mPaused = false;
                // Every active update reloads the duration and restarts the count and the ticker.
                mElapsed = 0;
                retrieveDuration();
                startTimer();
                break;

            // When a ticker already exists, the display freezes at the current count. Only when
            // there is none, for example after a fresh bind to a paused timer, is the duration
            // reloaded and a ticker started, counting from mElapsed as it stands.
            case PAUSED:
                mPaused = true;
                if (mTimer == null) {
                    retrieveDuration();
                    startTimer();
                }
                break;
            // Counters reset and the ticker stops; the value text is written only when the
            // formatted state equals "idle", otherwise it keeps its last text.
            case IDLE:
                mPaused = false;
                mElapsed = 0;
                stopTimer();
                if (value != null && IDLE.equals(Utils.getEntityFormattedState(entity, mContext))) {
                    value.setText(Utils.getEntityFormattedState(entity, mContext));
                }
                break;
        }
    }

    @Override
    public void onViewDetached() {
        super.onViewDetached();

        // Cancelling here stops the ticker from posting updates once the view is detached.
        stopTimer();
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void startTimer() {
        // Stopping first ensures that repeated active updates never leave two tickers running.
        stopTimer();

        mTimer = new Timer();
        // The first run has zero delay and later runs follow every 1000 ms on the Timer's own
        // thread; the task only posts work, leaving the TextView to the main thread.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mPaused)
                            mElapsed++;

                        if (value != null) {
                            // The first tick also increments, so the display starts one below the
                            // total: with mDuration 90 the first text is 89, shown as "01:29".
                            int calcValue = (int) (mDuration - mElapsed);
                            String seconds = formatSeconds(calcValue);
                            // The paused label is appended in parentheses directly after the
                            // digits, with no space.
                            if (mPaused)
                                seconds += ('(' + mContext.getResources().getString(R.string.paused_text) + ')');
                            value.setText(seconds);
                        }

                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * One part is read as seconds, two as hours and minutes, three as hours, minutes and seconds;
     * an empty or null value, or more than three parts, gives 0. A fractional seconds part falls
     * back to the digits before the dot. Examples: "0:01:30" gives 90, "45.7" gives 45, "1:30"
     * gives 5400. Any other parse failure is logged and the parts read so far are summed.
     */
    private int getSecondsFromString(String value) {
        String[] timer;
        int hours = 0;
        int minutes = 0;
        int seconds = 0;
        if (TextUtils.isEmpty(value))
            return 0;

        try {
            timer = value.split(":");
            if (timer != null && timer.length > 0) {
                if (timer.length == 1) {
                    //assume it's seconds
                    try {
                        seconds = Integer.valueOf(timer[0]);
                    } catch (NumberFormatException ex) {
                        Log.e(TAG, "seconds value: = " + timer[0]);
                        seconds = Integer.valueOf(timer[0].split("\\.")[0]);
                    }
                }
                else if (timer.length == 2) {
                    // two parts are read as hours and minutes
                    hours = Integer.valueOf(timer[0]);
                    minutes = Integer.valueOf(timer[1]);
                }
                else if (timer.length == 3) {
                    hours = Integer.valueOf(timer[0]);
                    minutes = Integer.valueOf(timer[1]);
                    try {
                        seconds = Integer.valueOf(timer[2]);
                    } catch (NumberFormatException ex) {
                        Log.e(TAG, "seconds value: = " + timer[2]);
                        seconds = Integer.valueOf(timer[2].split("\\.")[0]);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "getSecondsFromString: exception = " + ex.toString());
        }

        return seconds + minutes * 60 + hours * 3600;
    }

    private void retrieveDuration() {
        // remaining is preferred over duration.
        String value = "";
        if (entity != null && entity.attributes.has("remaining"))
            value = entity.attributes.getString("remaining");

        // If neither attribute gives a non-empty string, mDuration keeps its previous value.
        if (TextUtils.isEmpty(value))
            if (entity != null && entity.attributes.has("duration"))
                value = entity.attributes.getString("duration");

        if (TextUtils.isEmpty(value))
            return;

        mDuration = getSecondsFromString(value);
    }
}
