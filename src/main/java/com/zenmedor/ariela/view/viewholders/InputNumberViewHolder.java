/*
 * Lets a number entity be set by dragging a seek bar whose range is shifted so that progress 0
 * stands for the entity's min. Lifting the finger sends set_value with progress plus min. A long
 * press fetches the entity's configuration and opens the editor dialog.
 */
package com.zenmedor.ariela.view.viewholders;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.EntityEditorDialog;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.requests.ServiceRequest;

public class InputNumberViewHolder extends TextViewHolder {
    private static final String TAG = Utils.makeTAG(InputNumberViewHolder.class);

    private SeekBar mSeekBar;
    private TextView mCurrentValueView;
    /**
     * Offset from progress to entity value, written by updateViews and read by the touch listener.
     */
    private int mMin = 0;

    public InputNumberViewHolder(View itemView) {
        super(itemView);

        mSeekBar = itemView.findViewById(R.id.seekBar);
        mSeekBar.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // With min 10 and max 30 the bar's max is 20, and releasing at progress 12 sends
                // 22. Returning true consumes the up event, and the reply is ignored.
                mClient.send(new InputNumberRequest(entity.id, mSeekBar.getProgress() + mMin), null);
                return true;
            }
            return false;
        });
        mCurrentValueView = itemView.findViewById(R.id.currentValue);

        RelativeLayout mainContent = itemView.findViewById(R.id.mainContent);
        mainContent.setOnLongClickListener(v -> {
            HassUtils.retrieveEntityConfiguration(mContext, entity.id, cfg -> {
                EntityEditorDialog dialog = new EntityEditorDialog(mContext, entity, cfg);
                dialog.show();
            });
            return true;
        });
    }

    @Override
    protected void updateViews() {
        super.updateViews();

        try {
            // min and max must be stored as doubles. They are truncated when cast, while the state
            // is rounded, so state "17.6" with min 10 gives progress 8. Any failure is logged and
            // leaves the bar as it was.
            double min = (double) entity.attributes.get("min");
            double max =(double) entity.attributes.get("max");
            mSeekBar.setMax((int) (max - min));
            mMin = (int) min;
            mSeekBar.setProgress((int) (Math.round(Double.valueOf(entity.getCurrentState()))
                    - min));
            mCurrentValueView.setText(entity.getCurrentState());
        } catch (Exception e) {
            Log.e(TAG, "updateViews: exception = " + e.toString());
        }
    }

    private class InputNumberRequest extends ServiceRequest {
        private InputNumberRequest(String entityId, int value) {
            super("input_number", "set_value", entityId);
            data.put("value", value);
        }
    }
}
