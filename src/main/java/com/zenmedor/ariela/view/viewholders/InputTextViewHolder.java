/*
 * Edits a text entity in place: the field shows the current state, and finishing input sends a
 * set_value request in the entity's own domain. A long press opens the entity editor dialog once
 * the entity's configuration is fetched.
 */
package com.zenmedor.ariela.view.viewholders;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.EntityEditorDialog;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.api.results.Entity;

public class InputTextViewHolder extends TextViewHolder {
    private static final String TAG = Utils.makeTAG(InputTextViewHolder.class);

    private final EditText mEditText;

    public InputTextViewHolder(View itemView) {
        super(itemView);

        mEditText = itemView.findViewById(R.id.editInput);
        mEditText.setOnEditorActionListener((v, actionId, event) -> {
            // IME_NULL is the action id for a plain enter key, so both it and Done send. Returning
            // false lets the editor's default handling run as well, and the reply is ignored.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL)
                setNewText(mEditText.getText().toString());
            return false;
        });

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

        // Every update overwrites the field with the state, which discards any text not yet sent.
        if (mEditText != null)
            mEditText.setText(entity.getCurrentState());
    }

    private void setNewText(String text) {
        mClient.send(new SetTextRequest(entity, text), null);
    }

    private class SetTextRequest extends ServiceRequest {
        private SetTextRequest(Entity entity, String value) {
            // The domain comes from the entity rather than being fixed, so the call goes to
            // whichever domain the entity belongs to.
            super(entity.getDomain(), "set_value", entity.id);
            data.put("value", value);
        }
    }
}
