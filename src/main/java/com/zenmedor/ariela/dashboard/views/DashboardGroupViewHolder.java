/*
 * Row for a dashboard group that nests its own RecyclerView, backed by a ChildViewAdapter, and
 * shows the group's name in upper case.
 */
package com.zenmedor.ariela.dashboard.views;

import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.dashboard.adapters.DashboardViewAdapter;
import com.zenmedor.ariela.view.viewholders.TextViewHolder;

public class DashboardGroupViewHolder extends TextViewHolder {
    private static final String TAG = Utils.makeTAG(DashboardGroupViewHolder.class);
    public RecyclerView childRecycler;
    public DashboardViewAdapter.ChildViewAdapter adapter;

    public DashboardGroupViewHolder(View itemView) {
        super(itemView);
        try {
            childRecycler = itemView.findViewById(R.id.childRecycler);
            // Layouts without childRecycler leave adapter null, so callers must check both fields
            // before filling the nested list.
            if (childRecycler != null) {
                adapter = new DashboardViewAdapter.ChildViewAdapter();
                childRecycler.setAdapter(adapter);
            } else
                adapter = null;
        } catch (Exception e) {
            // An exception here is only logged, and adapter may then stay null.
            Log.e(TAG, "onCreate: exception = " + e.toString());
        }

    }

    @Override
    protected void updateViews() {
        if (name != null) {
            // A missing entity yields an empty title, so toUpperCase never runs on null.
            String title = (entity != null) ? entity.getFriendlyName() : "";
            name.setText(title.toUpperCase());
        }
    }
}
