/*
 * Base holder for entity cards: it binds the friendly name, loads and tints the entity icon, and
 * gives subclasses helpers for posting work to the main thread and for a short vibration.
 * Subclasses override updateViews, call super first and then draw their own widgets. Icon loading
 * is callback based: the drawable is applied and tinted through updateColor when ImageUtils
 * delivers it.
 */
package com.zenmedor.ariela.view.viewholders;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.results.Entity;

public class TextViewHolder extends BaseViewHolder {
    private static final String TAG = Utils.makeTAG(TextViewHolder.class);

    /**
     * Taken from the item view once; later used for resources, theme colors, preferences, system
     * services and dialogs.
     */
    public final Context mContext;
    public final TextView name;
    public final ImageView logo;

    public TextViewHolder(final View view) {
        super(view);
        mContext = view.getContext();
        logo = view.findViewById(R.id.itemLogo);
        name = view.findViewById(R.id.name);
    }

    @Override
    public void onViewDetached() {
        super.onViewDetached();

        if (logo != null) {
            // Clearing the logo on detach keeps a reused view from showing the previous entity's
            // icon until the new one loads.
            logo.setImageDrawable(null);
        }
    }

    @Override
    protected void updateViews() {
        // ignore some entities for this viewholder
        if (entity.type == EntityType.MEDIA_PLAYER)
            return;

        if (name != null)
            name.setText(entity.getFriendlyName());

        // Groups and cameras keep whatever the layout shows; every other type gets a default icon
        // assigned and its drawable requested from ImageUtils.
        if (entity.type != EntityType.GROUP && entity.type != EntityType.CAMERA && logo != null) {
            HassUtils.applyDefaultIcon(entity);
            try {
                // A null drawable leaves the logo unchanged; otherwise the drawable is set first
                // and then tinted, because updateColor works on the logo's current image.
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity, drawable -> {
                    if (drawable == null)
                        return;

                    if (this.logo == null) {
                        Log.e(TAG, "updateViews: holder no longer attached to window");
                        return;
                    }

                    this.logo.setImageDrawable(drawable);
                    updateColor(entity);
                });

            } catch (Exception e) {
                // Any exception from the icon lookup is logged and swallowed; the name has already
                // been set by then.
                Log.e(TAG, "updateViews: exception = " + e.toString());
            }
        }
    }

    /**
     * Run action on UI Thread
     *
     * @param action the action to be executed
     */
    protected final void runOnUiThread(Runnable action) {
        // post always queues the action on the main looper, so it runs later even when called from
        // the main thread, never synchronously.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(action);
    }

    /**
     * Simulate vibrate for one time
     */
    protected void vibrateUI() {
        // Vibration is off unless the "settings_vibrate_ui_controls" preference is true; a missing
        // preference counts as false.
        if (!Utils.getSharedBooleanValue(mContext, "settings_vibrate_ui_controls", false))
            return;

        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            Log.e(TAG, "vibrateUI: null vibrator");
            return;
        }
        // API 26 and later use a 150 ms one-shot VibrationEffect at default amplitude; older
        // versions use vibrate(long) with the same 150 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(150);
        }
    }


    /**
     * Apply color to the ImageView
     *
     * @param entity the entity corresponding to that view
     */
    protected void updateColor(Entity entity) {
        // Returns without change when there is no logo view or no entity.
        if (logo == null) {
            return;
        }

        if (entity == null)
            return;

        // Types other than switch and sensor ignore their state: custom icons lose any tint, and
        // default icons always get the off tint.
        if (entity.type != EntityType.SWITCH && entity.type != EntityType.SENSOR) {
            if (!entity.hasDefaultIcon()) {
                //this is not default hass icon, remove the color filter to get app icon painted
                //in its own colors
                logo.setColorFilter(null);
                return;
            }

            final int offColor = R.attr.sensor_tint_off;
            ColorMatrixColorFilter filter = getColorFilter(Utils.getThemeColor(mContext, offColor));
            logo.setColorFilter(filter);
            return;
        }

        // Switch and sensor compare their state with the on-state string: on selects
        // sensor_tint_on, anything else sensor_tint_off. Custom icons are still left untinted so
        // they show their own colors.
        boolean isON = entity.getCurrentState().equals(HassUtils.getOnState(entity, true));
        int color = isON ?
                Utils.getThemeColor(mContext, R.attr.sensor_tint_on) :
                Utils.getThemeColor(mContext, R.attr.sensor_tint_off);
        if (!entity.hasDefaultIcon()) {
            //this is not default hass icon, remove the color filter to get app icon painted
            //in its own colors
            logo.setColorFilter(null);
            return;
        }

        if (!isON) {
            ColorMatrixColorFilter filter = getColorFilter(color);
            logo.setColorFilter(filter);
            return;
        }

        ColorMatrixColorFilter filter = getColorFilter(color);
        logo.setColorFilter(filter);
    }

    /**
     * Protected hook that turns a tint color into a filter via Utils, so subclasses can override
     * how icons are tinted.
     */
    protected ColorMatrixColorFilter getColorFilter(int tintColor) {
        return Utils.getColorFilter(tintColor);
    }

}
