/*
 * Plain view holder that adds nothing to AbstractViewHolder beyond passing the row view to its
 * constructor.
 */
package com.zenmedor.ariela.view.viewholders;

import android.view.View;

import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.common.AbstractViewHolder;

public class BaseViewHolder extends AbstractViewHolder
{
    private static final String TAG = Utils.makeTAG(BaseViewHolder.class);

    public BaseViewHolder(View itemView)
    {
        super(itemView);
    }
}
