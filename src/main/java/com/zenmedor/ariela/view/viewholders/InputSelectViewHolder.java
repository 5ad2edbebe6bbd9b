/*
 * Shows a select entity's "options" in a spinner, preselected on the current state, and sends a
 * SelectRequest when the user picks a different option. A long press fetches the entity's
 * configuration and opens the editor dialog.
 */
package com.zenmedor.ariela.view.viewholders;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.nicespinner.NiceSpinner;
import com.zenmedor.ariela.common.nicespinner.OnSpinnerItemSelectedListener;
import com.zenmedor.ariela.moreoptions.EntityEditorDialog;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.requests.SelectRequest;

import java.util.List;

public class InputSelectViewHolder extends TextViewHolder implements OnSpinnerItemSelectedListener {
    private final NiceSpinner inputSpinner;
    private int mLastSelectedIndex;

    public InputSelectViewHolder(View itemView) {
        super(itemView);

        inputSpinner = itemView.findViewById(R.id.input_spinner);

        LinearLayout mainContent = itemView.findViewById(R.id.mainContent);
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

        // The listener is detached while the adapter and selection are replaced, so the
        // programmatic setSelectedIndex cannot send a request. It is reattached only when options
        // exist.
        inputSpinner.setOnSpinnerItemSelectedListener(null);
        List<String> lst = entity.attributes.getList("options", String.class);
        if (lst != null) {
            ArrayAdapter<Object> inputAdapter = new ArrayAdapter<>(inputSpinner.getContext(),
                    R.layout.support_simple_spinner_dropdown_item, lst.toArray());
            inputSpinner.setAdapter(inputAdapter);
            // indexOf gives -1 when the state is not among the options.
            mLastSelectedIndex = lst.indexOf(entity.getCurrentState());
            inputSpinner.setSelectedIndex(mLastSelectedIndex);
            inputSpinner.setOnSpinnerItemSelectedListener(this);
        }
        else {
            inputSpinner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemSelected(NiceSpinner parent, View view, int position, long id) {
        // Picking the entry that already matches the state sends nothing.
        if (position == mLastSelectedIndex)
            return;
        String option = String.valueOf(parent.getItemAtPosition(position));
        send(new SelectRequest(entity, option), null);
    }
}
