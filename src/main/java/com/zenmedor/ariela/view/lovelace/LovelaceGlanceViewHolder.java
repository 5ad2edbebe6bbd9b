/*
 * Lays out a glance card's children in a vertical staggered grid whose column count comes from the
 * card's "columns" attribute, and shows the card's friendly name.
 */
package com.zenmedor.ariela.view.lovelace;

import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.zenmedor.ariela.common.Utils;

public class LovelaceGlanceViewHolder extends LovelaceGroupViewHolder {
    private static final String TAG = Utils.makeTAG(LovelaceGlanceViewHolder.class);

    public LovelaceGlanceViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void updateViews() {
        if (name != null) name.setText(entity.getFriendlyName());
        try {
            if (childRecycler != null) {
                int columns = 4;
                if (entity != null) {
                    if (entity.attributes.has("columns")) {
                        columns = entity.attributes.getInt("columns");
                    }
                }
                // A missing attribute, or a value of zero or less, falls back to 4 columns. If
                // reading the attribute throws, the catch below logs it and no layout manager is
                // set.
                if (columns <= 0) columns = 4;
                StaggeredGridLayoutManager staggeredGridLayoutManager =
                        new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL);
                childRecycler.setLayoutManager(staggeredGridLayoutManager);
            }
        } catch (Exception e) {
            Log.e(TAG, "onCreate: exception = " + e.toString());
        }
    }
}
