/*
 * Shows a vacuum card: an optional title, an optional background image, a row of control buttons
 * and seven attribute lines. The card entity's "entity" attribute names a child entity, which is
 * resolved through mClient and cached in mChildEntity. The info lines read their values from that
 * child, and the buttons send vacuum service calls against it. updateViews builds the button and
 * info lists on first use and refreshes every item on each call. It catches exceptions per item so
 * that one failing item does not stop the rest.
 */
package com.zenmedor.ariela.view.customcards;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.view.lovelace.LovelaceGroupViewHolder;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.api.results.Entity;

import java.util.ArrayList;

public class LovelaceXiaomiVacuumViewHolder extends LovelaceGroupViewHolder {
    private static final String TAG = Utils.makeTAG(LovelaceXiaomiVacuumViewHolder.class);
    private View mView;
    private LinearLayout mButtonsLayout;
    private ArrayList<XiaomiButton> mRemoteButtons = new ArrayList<>();
    private ArrayList<XiaomiInfo> mRemoteInfos = new ArrayList<>();
    private ImageView mBackgroundImage;
    /**
     * Resolved lazily in updateViews and shared by the info lines and buttons; while it is null,
     * info values are blank and button presses are ignored.
     */
    private Entity mChildEntity;

    private enum VACUUM_BUTTON {
        START(R.id.startBtn, "mdi:play", "start"),
        PAUSE(R.id.pauseBtn, "mdi:pause", "pause"),
        STOP(R.id.stopBtn, "mdi:stop", "stop"),
        SPOT(R.id.spotBtn, "mdi:broom", "clean_spot"),
        LOCATE(R.id.locateBtn, "mdi:map-marker", "locate"),
        HOME(R.id.homeBtn, "mdi:home-map-marker", "return_to_base"),
        ;

        public final int buttonId;
        public String imageSource;
        public final String serviceData;

        VACUUM_BUTTON(int id, String data, String service) {
            this.buttonId = id;
            this.imageSource = data;
            this.serviceData = service;
        }
    }

    /**
     * Each constant maps a text view to its label, the child attribute it displays and a unit
     * suffix appended after the value.
     */
    private enum VACUUM_INFO {
        STATUS(R.id.statusView, "Status", "status", ""),
        BATTERY(R.id.batteryView, "Battery", "battery_level", "%"),
        MODE(R.id.modeView, "Mode", "fan_speed", ""),
        MAIN_BRUSH(R.id.mainBrushView, "Main Brush", "main_brush_left", "h"),
        SIDE_BRUSH(R.id.sideBrushView, "Side Brush", "side_brush_left", "h"),
        FILTER(R.id.filterView, "Filter", "filter_left", "h"),
        SENSOR(R.id.sensorView, "Sensor", "sensor_dirty_left", "h"),
        ;

        public final int viewId;
        public final String textData;
        public final String attrId;
        public final String uom;

        VACUUM_INFO(int id, String text, String attr, String unit) {
            this.viewId = id;
            this.textData = text;
            this.attrId = attr;
            this.uom = unit;
        }
    }

    public LovelaceXiaomiVacuumViewHolder(View v) {
        super(v);
        mView = v;
        mButtonsLayout = v.findViewById(R.id.buttonsLayout);
        mBackgroundImage = mView.findViewById(R.id.backgroundImage);
    }

    @Override
    protected void updateViews() {
        String child;

        try {
            // The lookup runs only while the cache is empty, so a child that could not be found is
            // looked up again on the next update.
            if (mChildEntity == null) {
                child = (String) entity.attributes.get("entity");
                mChildEntity = mClient.getEntityById(child);
            }
        } catch (Exception e) {
            Log.e(TAG, "updateViews: exception child= " + e.toString());
        }

        if (name != null) {
            // The value "false" hides the title. An empty name falls back to the child's friendly
            // name when the child is known.
            String entityName = entity.attributes.getString("name");
            boolean hideName = "false".equalsIgnoreCase(entityName);

            if (TextUtils.isEmpty(entityName) && mChildEntity != null) {
                entityName = mChildEntity.getFriendlyName();
            }

            if (hideName) name.setVisibility(View.GONE);
            else {
                name.setVisibility(View.VISIBLE);
                name.setText(entityName);
            }
        }

        String image = entity.attributes.getString("image");
        // "mdi:robot" is looked up as "robot". Any other non-empty value is used unchanged as the
        // lookup key, and "false" or empty hides the background.
        if (!TextUtils.isEmpty(image) && !image.equalsIgnoreCase("false")) {
            mBackgroundImage.setVisibility(View.VISIBLE);
            String lookup = image.startsWith("mdi:") ?
                    image.substring(4) : image;
            String imageURL = ImageUtils.getInstance(mContext).getMDIImageLink(image);
            try {
                ImageUtils.getInstance(mContext).getEntityDrawable(lookup, imageURL, (drawable) -> {
                    mBackgroundImage.setImageDrawable(drawable);
                });
            } catch (Exception e) {
                Log.e(TAG, "updateViews: exception image = " + e.toString());
            }
        } else {
            mBackgroundImage.setVisibility(View.GONE);
        }

        String buttons = entity.attributes.getString("buttons");
        // The buttons row is shown for every value except "false" in any letter case, so a missing
        // or empty attribute still shows it.
        boolean buttonsVisible = "true".equalsIgnoreCase(buttons) || !"false".equalsIgnoreCase(buttons);

        if (buttonsVisible) {
            // Buttons are created only when the row is first shown, so a card that starts with
            // buttons hidden never builds them until that changes.
            if (mRemoteButtons.isEmpty()) {
                mRemoteButtons.add(new XiaomiButton(VACUUM_BUTTON.START));
                mRemoteButtons.add(new XiaomiButton(VACUUM_BUTTON.PAUSE));
                mRemoteButtons.add(new XiaomiButton(VACUUM_BUTTON.STOP));
                mRemoteButtons.add(new XiaomiButton(VACUUM_BUTTON.SPOT));
                mRemoteButtons.add(new XiaomiButton(VACUUM_BUTTON.LOCATE));
                mRemoteButtons.add(new XiaomiButton(VACUUM_BUTTON.HOME));
            }

            for (XiaomiButton btn : mRemoteButtons) {
                try {
                    btn.updateView();
                } catch (Exception e) {
                    Log.e(TAG, "updateViews: exception button = " + e.toString());
                }
            }

            mButtonsLayout.setVisibility(View.VISIBLE);
        } else {
            mButtonsLayout.setVisibility(View.GONE);
        }

        // Info lines are always built and refreshed, whatever the "buttons" setting.
        if (mRemoteInfos.isEmpty()) {
            mRemoteInfos.add(new XiaomiInfo(VACUUM_INFO.STATUS));
            mRemoteInfos.add(new XiaomiInfo(VACUUM_INFO.BATTERY));
            mRemoteInfos.add(new XiaomiInfo(VACUUM_INFO.MODE));
            mRemoteInfos.add(new XiaomiInfo(VACUUM_INFO.MAIN_BRUSH));
            mRemoteInfos.add(new XiaomiInfo(VACUUM_INFO.SIDE_BRUSH));
            mRemoteInfos.add(new XiaomiInfo(VACUUM_INFO.FILTER));
            mRemoteInfos.add(new XiaomiInfo(VACUUM_INFO.SENSOR));
        }

        for (XiaomiInfo info : mRemoteInfos) {
            try {
                info.updateView();
            } catch (Exception e) {
                Log.e(TAG, "updateViews: exception info = " + e.toString());
            }
        }
    }

    private class XiaomiInfo {
        private TextView mTextView;
        private VACUUM_INFO mData;

        XiaomiInfo(VACUUM_INFO data) {
            try {
                mTextView = mView.findViewById(data.viewId);
                mData = data;
            } catch (Exception e) {
                Log.e(TAG, "XiaomiInfo: onCreate ex = " + e.toString());
            }
        }

        void updateView() {
            String attr = "";
            if (mChildEntity != null) {
                try {
                    // Numeric attributes make getString throw ClassCastException, so the value is
                    // read again as an int. For example, battery_level 85 becomes "85".
                    attr = mChildEntity.attributes.getString(mData.attrId, "");
                } catch (ClassCastException ex) {
                    attr = String.valueOf(mChildEntity.attributes.getInt(mData.attrId));
                }
            }

            // Produces text such as "Battery : 85 %" or "Main Brush : 120 h". Without a child it
            // shows the label with an empty value.
            mTextView.setText(String.format("%s : %s %s", mData.textData, attr, mData.uom));
        }
    }

    private class XiaomiButton {
        private ImageView mImageView;
        private VACUUM_BUTTON mData;

        /**
         * Failures while looking up the view or attaching the listener are logged, leaving that
         * button inert.
         */
        XiaomiButton(VACUUM_BUTTON data) {
            try {
                mImageView = mView.findViewById(data.buttonId);
                mData = data;
                mImageView.setOnClickListener(view -> handleOnClickListener());
            } catch (Exception e) {
                Log.e(TAG, "XiaomiButton: onCreate ex = " + e.toString());
            }
        }

        private void updateView() {
            // "mdi:play" is looked up as "play"; a source without the prefix falls back to the
            // constant's name.
            String lookup = mData.imageSource.startsWith("mdi:") ?
                    mData.imageSource.substring(4) : mData.toString();
            String imageURL = ImageUtils.getInstance(mContext).getMDIImageLink(mData.imageSource);

            Log.e(TAG, "imageURL = " + imageURL);

            try {
                ImageUtils.getInstance(mContext).getEntityDrawable(lookup, imageURL, (drawable) -> {
                    if (drawable != null) {
                        mImageView.setImageDrawable(drawable);
                        // All vacuum button icons are tinted white, unlike the theme tint used
                        // elsewhere.
                        mImageView.setColorFilter(getColorFilter(Color.WHITE));
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "updateView: exception = " + e.toString());
            }
        }

        private void handleOnClickListener() {
            // With no resolved child, neither vibration nor a request happens.
            if (mChildEntity == null) {
                Log.e(TAG, "handleOnClickListener: null child entity");
                return;
            }

            vibrateUI();
            // Calls vacuum.<serviceData> on the child entity, for example HOME calls vacuum.return_to_base.
            send(new VacuumControlRequest(mChildEntity, mData.serviceData), null);
        }
    }

    private class VacuumControlRequest extends ServiceRequest {

        VacuumControlRequest(Entity ent, String service) {
            // The domain is fixed to "vacuum", and the child's id is passed as the request's third
            // argument.
            super("vacuum", service, ent.id);
        }
    }
}
