/*
 * Shows a remote-control card: a title plus a fixed set of image buttons whose icons, visibility
 * and press actions come from the card entity's attributes. The first updateViews builds one
 * RokuButton per ROKU_BUTTON constant. Each button finds its view by id and parses its own JSON
 * config from the attribute named by the constant's serviceData key. Every later updateViews
 * refreshes each button's icon and visibility. Taps and long presses read the "tap_action" or
 * "hold_action" object, and performClickAction turns it into a more-info dialog, a toggle request
 * or a service call sent through the inherited send method.
 */
package com.zenmedor.ariela.view.customcards;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AdvEntityInfoDialog;
import com.zenmedor.ariela.view.lovelace.LovelaceGroupViewHolder;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.ServiceData;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.api.requests.ToggleRequest;
import com.zenmedor.arielacore.api.results.Entity;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LovelaceRokuCardViewHolder extends LovelaceGroupViewHolder {
    private static final String TAG = Utils.makeTAG(LovelaceRokuCardViewHolder.class);
    private View mView;
    /**
     * Filled once on the first updateViews and kept for the holder's lifetime; an empty list is
     * the only sign that the buttons still need building.
     */
    private ArrayList<RokuButton> mRemoteButtons = new ArrayList<>();

    private static final String ACTION = "action";
    private static final String NONE = "none";
    private static final String MORE_INFO = "more-info";
    private static final String TOGGLE = "toggle";
    private static final String CALL_SERVICE = "call-service";
    private static final String NAVIGATE = "navigate";

    private static final String SERVICE = "service";
    private static final String SERVICE_DATA = "service_data";

    /**
     * Each constant ties a layout view id to a default icon and to the attribute key that holds
     * that button's JSON config; APP1 and APP2 use an empty key and get their icons from the
     * "apps" attribute instead.
     */
    private enum ROKU_BUTTON {
        POWER(R.id.powerBtn, "mdi:power", "power"),
        BACK(R.id.backBtn, "mdi:arrow-left", "back"),
        STAR(R.id.starBtn, "mdi:asterisk", "info"),
        HOME(R.id.homeBtn, "mdi:home", "home"),
        UP(R.id.upBtn, "mdi:chevron-up", "up"),
        LEFT(R.id.leftBtn, "mdi:chevron-left", "left"),
        PUSH(R.id.pushBtn, "mdi:checkbox-blank-circle", "select"),
        RIGHT(R.id.rightBtn, "mdi:chevron-right", "right"),
        DOWN(R.id.downBtn, "mdi:chevron-down", "down"),
        PREV(R.id.prevBtn, "mdi:rewind", "reverse"),
        PAUSE(R.id.pauseBtn, "mdi:play-pause", "play"),
        NEXT(R.id.nextBtn, "mdi:fast-forward", "forward"),
        MUTE(R.id.muteBtn, "mdi:volume-mute", "volume_mute"),
        VOLDOWN(R.id.volDownBtn, "mdi:volume-minus", "volume_down"),
        VOLUP(R.id.volUpBtn, "mdi:volume-plus", "volume_up"),
        APP1(R.id.appBtn1, "mdi:volume-plus", ""),
        APP2(R.id.appBtn2, "mdi:volume-plus", ""),
        ;

        public final int buttonId;
        /**
         * Not final because updateView overwrites it for APP1 and APP2 on the enum constant
         * itself, so the value is shared by every holder and persists between updates.
         */
        public String imageSource;
        public final String serviceData;

        ROKU_BUTTON(int id, String data, String service) {
            this.buttonId = id;
            this.imageSource = data;
            this.serviceData = service;
        }
    }

    public LovelaceRokuCardViewHolder(View v){
        super(v);
        mView = v;
    }

    @Override
    protected void updateViews() {
        if (name != null) name.setText(entity.getFriendlyName());
        // Buttons are built here and not in the constructor because each RokuButton reads
        // entity.attributes when it is created, so entity must already be set.
        if (mRemoteButtons.isEmpty()) initButtons();

        Log.e(TAG, "entity = " + entity.toString());

        for(RokuButton btn : mRemoteButtons) btn.updateView();
    }

    private void initButtons() {
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.POWER));
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.BACK));
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.STAR));
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.HOME));
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.UP));
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.LEFT));
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.PUSH));
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.RIGHT));
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.DOWN));
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.PREV));
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.PAUSE));
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.NEXT));
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.MUTE));
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.VOLDOWN));
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.VOLUP));
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.APP1));
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.APP2));
    }

    private class RokuButton {
        private ImageView mImageView;
        private ROKU_BUTTON mData;
        private JSONObject mBtnData;

        public RokuButton(ROKU_BUTTON data) {
            mImageView = mView.findViewById(data.buttonId);
            mData = data;
            // A missing key yields an empty object: the button is then shown by default and
            // presses fail with a logged JSONException. An unparsable string leaves mBtnData null,
            // so presses do nothing and the "show" step in updateView is skipped.
            String btnDataStr = entity.attributes.has(mData.serviceData) ? entity.attributes.getString(mData.serviceData) : "{}";

            try {
                mBtnData = new JSONObject(btnDataStr);
            } catch (JSONException e) {
                Log.e(TAG, "RokuBtn: exception = " + e.toString());
            }
            mImageView.setOnClickListener(view -> handleOnClickListener());
            mImageView.setOnLongClickListener( view -> {
                        handleLongPressListener();
                        // The long press is consumed when a hold action is set, so the tap action
                        // does not also run. Otherwise the view's normal handling still runs.
                        return mBtnData != null && mBtnData.has("hold_action");
                    }
            );
        }

        /**
         * App buttons hide themselves unless the "apps" attribute supplies an icon for them; the
         * other buttons go straight to the icon load with their default source.
         */
        private void updateView() {
            boolean apps = ((ROKU_BUTTON.APP1 == mData) || (mData == ROKU_BUTTON.APP2));

           if (apps) {
               // With no "apps" attribute the app button stays hidden and no icon or "show" flag
               // is applied.
               if (!entity.attributes.has("apps")) {
                   mImageView.setVisibility(View.GONE);
                   return;
               } else {
                   mImageView.setVisibility(View.GONE);
               }

               try {
                   // The attribute is JSON text of an array of objects with an "icon" field. Two
                   // entries give APP1 the first icon and APP2 the second, and a single entry
                   // hides APP2. A parse failure is logged and the button keeps its current
                   // imageSource.
                   JSONArray appsArray = new JSONArray(entity.attributes.getString("apps"));
                   if (appsArray.length() == 0) {
                       mImageView.setVisibility(View.GONE);
                       return;
                   } else {
                       if (mData == ROKU_BUTTON.APP1) mData.imageSource = appsArray.getJSONObject(0).getString("icon");
                       if (mData == ROKU_BUTTON.APP2) {
                           if (appsArray.length() == 1) {
                               mImageView.setVisibility(View.GONE);
                               return;
                           }
                           mData.imageSource = appsArray.getJSONObject(1).getString("icon");
                       }
                   }

                   Log.e(TAG, "updateView: apps = " + appsArray.toString());
               } catch (Exception e) {
                   Log.e(TAG, "updateView: exception = " + e.toString());
               }
           }

            // An empty icon ends the update before the "show" flag is read, so the view keeps
            // whatever visibility it had.
            if (TextUtils.isEmpty(mData.imageSource)) return;

            // Cache key for the drawable: "mdi:power" gives "power", while any other source falls
            // back to the constant's name, for example "APP1".
            String lookup = mData.imageSource.startsWith("mdi:") ?
                    mData.imageSource.substring(4) : mData.toString();
            String imageURL = ImageUtils.getInstance(mContext).getMDIImageLink(mData.imageSource);

            Log.e(TAG, "imageURL = " + imageURL);

            try {
                // The view is made visible only if a drawable arrives. Icons from "apps" keep
                // their own colours; the built-in buttons get the theme's off tint.
                ImageUtils.getInstance(mContext).getEntityDrawable(lookup, imageURL, (drawable) -> {
                    if (drawable != null) {
                        mImageView.setImageDrawable(drawable);
                        if (!apps) mImageView.setColorFilter(getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_off)));
                        mImageView.setVisibility(View.VISIBLE);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // With parsed config, the button is visible unless the config has "show": false.
                if (mBtnData != null) {
                    boolean visible = true;
                    if (mBtnData.has("show")) visible = mBtnData.getBoolean("show");
                    mImageView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Called when a view has been clicked. Handle OnClick Events
         *
         */
        private void handleOnClickListener()
        {
            // Vibration comes before the config check, so it happens even when no action follows.
            vibrateUI();
            if (mBtnData != null) {
                try {
                    // A missing "tap_action" throws JSONException, which is only logged, so the
                    // tap has no further effect.
                    String object = mBtnData.getString("tap_action");
                    JSONObject ob = new JSONObject(object);
                    performClickAction(ob);
                } catch (JSONException e) {
                    Log.e(TAG, "handleOnClickListener: exception = " + e.toString());
                }
            }
        }

        /**
         * Same flow as a tap but for "hold_action", and without vibration.
         */
        private void handleLongPressListener() {
            if(mBtnData != null){
                try {
                    String object = mBtnData.getString("hold_action");
                    JSONObject ob = new JSONObject(object);
                    performClickAction(ob);
                } catch (JSONException e) {
                    Log.e(TAG, "handleLongPressListener: exception = " + e.toString());
                }
            }
        }

        private void performClickAction(JSONObject clickAction)
        {
            if (clickAction == null) { Log.e(TAG, "null object"); return; }
            try {
                // A missing "action" key is logged through the catch below; a value that matches
                // no case does nothing.
                String action = clickAction.getString(ACTION);
                String entityName,serviceName, serviceData;

                switch (action){
                    case NONE: break;
                    case MORE_INFO:
                        // An "entity" in the action wins; otherwise the card's own "entity"
                        // attribute names the target.
                        entityName = clickAction.has("entity") ?
                                clickAction.getString("entity") : "";
                        if(TextUtils.isEmpty(entityName)) entityName = entity.attributes.getString("entity");

                        showMoreInfoDialog(mClient.getEntityById(entityName));
                        break;
                    case TOGGLE:
                        entityName = clickAction.has("entity")?
                                clickAction.getString("entity") : "";
                        if(TextUtils.isEmpty(entityName)) entityName = entity.attributes.getString("entity");
                        Entity parentEntity = mClient.getEntityById(entityName);

                        if(parentEntity != null) {
                            // The entity counts as on when its state equals the on-state from
                            // HassUtils, and the request asks for the opposite. For example, a
                            // current state equal to that on-state sends a ToggleRequest with
                            // false.
                            boolean state = parentEntity.getCurrentState().equals(
                                    HassUtils.getOnState(parentEntity, true)
                            );
                            ToggleRequest request = new ToggleRequest(parentEntity, !state);
                            send(request, null);
                        }
                        break;

                    case CALL_SERVICE:
                        serviceName = clickAction.has(SERVICE) ?
                                clickAction.getString(SERVICE) : "";
                        // Without a service name no request is built.
                        if(TextUtils.isEmpty(serviceName)) return;

                        serviceData = clickAction.has(SERVICE_DATA) ?
                                clickAction.getString(SERVICE_DATA) : "";

                        //Parse Service Data String
                        ServiceData data = new ServiceData("");
                        // Each top-level key of the service_data JSON is copied into the request
                        // data unchanged, so {"source":"x"} adds the entry source = x.
                        if(!TextUtils.isEmpty(serviceData)){
                            JSONObject ob= new JSONObject(serviceData);

                            Iterator<String> i = ob.keys();
                            while(i.hasNext()){
                                String key = i.next();
                                data.put(key, ob.get(key));
                            }
                        }

                        // The service must be "domain.service", so "media_player.turn_on" gives
                        // the domain "media_player" and the service "turn_on". A name without both
                        // parts does nothing.
                        if (serviceName.split("\\.").length < 2) return;
                        // Only the first two dot-separated parts are used, so "a.b.c" calls
                        // service b in domain a.
                        ServiceRequest request = new ServiceRequest(
                                serviceName.split("\\.")[0],
                                serviceName.split("\\.")[1],
                                data );
                        send(request, null);
                        break;

                    case NAVIGATE:
                        break;
                }
            } catch (JSONException e) {
                Log.e(TAG, "handleLongPressListener: exception = " + e.toString());
            }
        }

        /**
         * The parameter shadows the holder's entity field. A null target, for example when the id
         * could not be resolved, shows no dialog.
         */
        private void showMoreInfoDialog(final Entity entity)
        {
            if(entity == null) return;
            AdvEntityInfoDialog dialog = new AdvEntityInfoDialog(entity, mContext);
            dialog.show();
        }
    }
}
