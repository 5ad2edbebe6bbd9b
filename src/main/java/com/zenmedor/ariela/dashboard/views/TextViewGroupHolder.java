/*
 * Binds a generic entity row inside a group: friendly name, formatted state and, for most types,
 * an icon with a tint. updateViews skips media players entirely and fills the texts. For entities
 * that are neither groups nor cameras, it then applies a default icon and loads the drawable
 * asynchronously. When the drawable arrives, the image is set and updateColor picks the tint;
 * onViewDetached clears the image so a detached row holds no drawable.
 */
package com.zenmedor.ariela.dashboard.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.dashboard.fragments.GroupFragment;
import com.zenmedor.ariela.view.viewholders.BaseViewHolder;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.results.Entity;

public class TextViewGroupHolder extends BaseViewHolder {
    private static final String TAG = Utils.makeTAG(TextViewGroupHolder.class);

    public final Context mContext;
    public final ImageView logo;
    public final TextView name;
    public final TextView info;
    private GroupFragment mGroupFragment;

    public TextViewGroupHolder(View view, GroupFragment fragment) {
        super(view);
        mContext = view.getContext();
        logo = view.findViewById(R.id.itemLogo);
        name = view.findViewById(R.id.name);
        info = view.findViewById(R.id.info);
        mGroupFragment = fragment;
    }

    @Override
    public void onViewDetached() {
        super.onViewDetached();

        if (logo != null)
            logo.setImageDrawable(null);
    }

    @Override
    protected void updateViews() {
        // Media players return before any view is touched, so this method changes nothing on their
        // rows.
        if (entity.type == EntityType.MEDIA_PLAYER)
            return;

        if (name != null) {
            name.setText(entity.getFriendlyName());
        }
        if (info != null) {
            info.setText(Utils.getEntityFormattedState(entity, mContext));
        }
        if (entity.type != EntityType.GROUP && entity.type != EntityType.CAMERA && logo != null) {
            // Runs before the fetch, so any change it makes to the entity is in place when
            // getEntityDrawable reads it.
            HassUtils.applyDefaultIcon(entity);
            try {
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity, (obj) -> {
                    // A null drawable leaves whatever image the row already shows.
                    if (obj == null)
                        return;
                    if (logo == null) {
                        Log.e(TAG, "updateViews: holder no longer attached to window");
                        return;
                    }
                    logo.setImageDrawable(obj);
                    updateColor(entity);
                });
            } catch (Exception e) {
                Log.e(TAG, "updateViews: exception = " + e.toString());
            }

        }
    }

    protected final void runOnUiThread(Runnable runnable) {
        // A new Handler on the main looper posts the runnable, so it runs later even when called
        // from the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    protected void updateColor(@Nullable Entity entity) {
        if (logo == null)
            return;
        if (entity == null)
            return;
        // Entities with a custom icon have any filter cleared, so a recycled row does not keep the
        // white tint; default icons are tinted white.
        if (!entity.hasDefaultIcon()) {
            logo.setColorFilter(null);
        } else {
            logo.setColorFilter(Utils.getColorFilter(mContext.getResources().getColor(R.color.md_white_1000)));
        }
    }

}
