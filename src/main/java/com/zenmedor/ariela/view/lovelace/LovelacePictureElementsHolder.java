/*
 * Renders a picture-elements card: once the elements layout has been measured, it reads the card's
 * "elements" JSON and places a text label for each state-label element at a percentage offset of
 * the layout's size. It wires each label's tap and hold to the actions described in that element.
 * Labels register with the shared client to redraw on state changes, and they unregister when the
 * card is rebuilt or detached. Until the global layout callback has stored the width and height,
 * updateViews only sets the name. Tap and hold go through performClickAction, which can open a
 * detail dialog, toggle the entity or call a service.
 */
package com.zenmedor.ariela.view.lovelace;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AdvEntityInfoDialog;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.GroupToggleRequest;
import com.zenmedor.arielacore.api.requests.ServiceData;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.api.requests.ToggleRequest;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.service.IServiceClientCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LovelacePictureElementsHolder extends LovelaceGroupViewHolder {
    private static final String TAG = Utils.makeTAG(LovelacePictureElementsHolder.class);

    /**
     * Both stay -1 until the first global layout pass; updateViews treats the pair of -1 values as
     * "not measured yet" and returns before building any element.
     */
    private int mWidth = -1, mHeight = -1;

    private RelativeLayout mElementslayout;

    private static final String ACTION = "action";
    private static final String TOGGLE = "toggle";
    private static final String NONE = "none";
    private static final String MORE_INFO = "more-info";
    private static final String CALL_SERVICE = "call-service";
    private static final String NAVIGATE = "navigate";
    private static final String SERVICE = "service";
    private static final String SERVICE_DATA = "service_data";

    private static final String ELEMENT_STATE_LABEL = "state-label";

    /**
     * Elements currently on screen; each must get onViewRemoved before it is dropped so that its
     * client listener is released.
     */
    private ArrayList<ILovelacePictureElement> mElementsList = new ArrayList<>();

    /**
     * Callback the holder uses to tell an element it is leaving the layout.
     */
    private interface ILovelacePictureElement{
        void onViewRemoved();
    }

    /**
     * Converts an element's "style" left/top percentages into pixel margins relative to the
     * measured layout, so it gives meaningful offsets only after mWidth and mHeight are set.
     */
    private class EntityStyle{
        public int left = 0;
        public int top = 0;
        public int fontSize;

        EntityStyle(JSONObject elementObject){
            if (elementObject.has("style")){
                try {
                    JSONObject styleObject = elementObject.getJSONObject("style");
                    if (styleObject != null){
                        if (styleObject.has("left")){
                            String leftPercent = Utils.removeEndCharacter(styleObject.getString("left"), '%');
                            // Integer arithmetic: "25%" on an 800-px-wide layout gives 25 * 800 /
                            // 100 = 200, and any fraction is truncated before Math.round sees it;
                            // a non-integer value throws NumberFormatException, which the
                            // StateLabelEntity constructor catches, leaving mStyle null.
                            left = Math.round(Integer.valueOf(leftPercent) * mWidth / 100);
                        }
                        if (styleObject.has("top")){
                            String topPercent = Utils.removeEndCharacter(styleObject.getString("top"), '%');
                            top = Math.round(Integer.valueOf(topPercent) * mHeight / 100);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Text view showing prefix + entity state + suffix; it listens on the shared client and
     * rewrites its text only when an update carries its own entity id.
     */
    private class StateLabelEntity extends TextView implements IServiceClientCallback, ILovelacePictureElement{
        private Entity mEntity;
        
        private String mSuffix = "", mPrefix = "";
        private EntityStyle mStyle;

        public StateLabelEntity(Context context) {
            super(context);
        }

        public StateLabelEntity(JSONObject elementObject, Context context, Entity entity) {
            super(context);

            mEntity = entity;

            // Margins from EntityStyle position the label inside the RelativeLayout; with no
            // style, or a style that failed to parse, the label sits at the top-left corner.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            try {
                mStyle = new EntityStyle(elementObject);
            }catch(Exception e){
            }
            if (mStyle != null){
                lp.leftMargin = mStyle.left;
                lp.topMargin = mStyle.top;
            }
            setLayoutParams(lp);

            //<prefix> and <suffix> that may define prefix and suffix to show in the state field
            if (elementObject.has("suffix")){
                try {
                    mSuffix = elementObject.getString("suffix");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (elementObject.has("prefix")){
                try {
                    mPrefix = elementObject.getString("prefix");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            setText(mPrefix + mEntity.getCurrentState() + mSuffix);

            // This registration is released only by onViewRemoved, so the holder must call that
            // before it discards this view.
            mClient.addListener(this);

            setBackgroundColor(mContext.getResources().getColor(R.color.md_red_500));

            // Both gestures pass the element's entity, whose tap_action and hold_action attributes
            // were filled in by initElement before construction.
            setOnClickListener(view -> handleOnClickListener(mEntity));
            setOnLongClickListener(view -> {
                handleLongPressListener(mEntity);
                return true;
            });
        }

        @Override
        public void onServiceConnected() {

        }

        @Override
        public void onLovelaceConfigurationChanged() {

        }

        @Override
        public void onEntitiesAvailable(Map<String, Entity> entityMap) {

        }

        @Override
        public void onEntityUpdated(Entity entityUpdated) {
            if (entityUpdated == null) return;
            if (mEntity == null) return;
            // Updates for other entities are ignored; the text is rebuilt from mEntity rather than
            // from the update object.
            if (!mEntity.id.equals(entityUpdated.id)) return;

            setText(mPrefix + mEntity.getCurrentState() + mSuffix);
        }

        @Override
        public void onSwitchServerEvent() {

        }

        @Override
        public void onWebsocketDisconnected() {

        }

        @Override
        public void onWebsocketConnected() {

        }

        @Override
        public void onViewRemoved() {
            mClient.removeListener(this);
        }
    }

    /**
     * The layout listener removes itself on its first call, so the size is captured once; that
     * first call then runs updateViews, which builds the elements.
     */
    public LovelacePictureElementsHolder(View itemView) {
        super(itemView);

        mElementslayout = itemView.findViewById(R.id.elementsLayout);
        mElementslayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.e(TAG, "onGlobalLayout: called" );
                mElementslayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                mHeight = mElementslayout.getHeight();
                mWidth = mElementslayout.getWidth();
                updateViews();
            }
        });
    }

    /**
     * Every call that passes the size check rebuilds all elements from scratch, then loads the
     * card's image asynchronously into logo.
     */
    @Override
    protected void updateViews() {
        if (name != null){
            name.setText(entity.getFriendlyName());
        }
        if (mWidth == -1 && mHeight == -1){
            Log.e(TAG, "updateViews: width / height not retrieved yet" );
            return;
        }

        initPictureElementsEntities();

        try{
            ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity, image -> {
                if (image == null) return;
                // The drawable arrives later through the callback; a null logo at that point means
                // there is nothing to draw into, so the image is dropped.
                if (logo == null){
                    Log.e(TAG, "updateViews: holder no longer attached to window" );
                    return;
                }
                logo.setImageDrawable(image);
            });
        }catch (Exception e){
            Log.e(TAG, "updateViews: exception = " + e.toString() );
        }
    }

    /**
     * Releases each element's client listener and empties the layout before the base class handles
     * its own detach.
     */
    @Override
    public void onViewDetached() {
        for (ILovelacePictureElement mElement: mElementsList){
            if (mElement != null) mElement.onViewRemoved();
        }

        mElementslayout.removeAllViews();

        super.onViewDetached();
    }

    /**
     * Rebuilds the element views from the card entity's "elements" attribute, which holds a JSON
     * array as text; a missing or malformed array leaves the layout empty.
     */
    private void initPictureElementsEntities(){

        // mElementsList is cleared after notifying, so removed elements are not notified again on
        // the next rebuild.
        for (ILovelacePictureElement mElement: mElementsList){
            if (mElement != null) mElement.onViewRemoved();
        }
        mElementsList.clear();

        mElementslayout.removeAllViews();

        JSONArray elementsArray = null;
        try {
            elementsArray = new JSONArray(entity.attributes.getString("elements"));
        } catch (JSONException e) {
            Log.e(TAG, "initPictureElementsEntities: exception = " + e.toString() );
        }
        if (elementsArray == null){
            Log.e(TAG, "initPictureElementsEntities: null elements" );
            return;
        }

        for (int i = 0; i < elementsArray.length(); i++){
            JSONObject elementObject = null;
            try {
                elementObject = elementsArray.getJSONObject(i);
            } catch (JSONException e) {
                Log.e(TAG, "initPictureElementsEntities: exception = " + e.toString() );
            }
            // An entry that is not a JSON object is skipped, and the rest of the array is still
            // processed.
            if (elementObject == null) continue;

            Log.e(TAG, "element = " + elementObject.toString() );

            initElement(elementObject);
        }
    }

    /**
     * Only "state-label" elements whose "entity" resolves through the client get a view; any other
     * type, or an unknown entity id, adds nothing.
     */
    private void initElement(JSONObject elementObject){
        String type = "";
        String entityString = "";
        try {
            type = elementObject.getString("type");
            if (elementObject.has("entity")) entityString = elementObject.getString("entity");
        } catch (JSONException e) {
            Log.e(TAG, "initElement: exception = " + e.toString() );
        }

        if (TextUtils.isEmpty(type)) return;

        Entity elementEntity = null;
        if (!TextUtils.isEmpty(entityString)){
            elementEntity = mClient.getEntityById(entityString);
        }

        if (ELEMENT_STATE_LABEL.equals(type) && elementEntity != null){
            // The element's hold and tap actions are copied as strings into the attributes of the
            // object returned by getEntityById, where handleLongPressListener and
            // handleOnClickListener read them back.
            if (elementObject.has("hold_action")){
                try {
                    elementEntity.attributes.put("hold_action", elementObject.getString("hold_action"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (elementObject.has("tap_action")){
                try {
                    elementEntity.attributes.put("tap_action", elementObject.getString("tap_action"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            StateLabelEntity stateLabelEntity = new StateLabelEntity(elementObject, mContext, elementEntity);
            mElementslayout.addView(stateLabelEntity);
            mElementsList.add(stateLabelEntity);
        }
    }

    private void showMoreInfoDialog(Entity entity){
        if (entity == null) return;

        new AdvEntityInfoDialog(entity, mContext).show();
    }

    /**
     * With no tap_action, a tap opens the entity's detail dialog; otherwise the stored text is
     * parsed as a JSON object and dispatched, and text that does not parse is only logged.
     */
    private void handleOnClickListener(Entity entity){
        String actionString = entity.attributes.getString("tap_action");

        if (TextUtils.isEmpty(actionString)){
            showMoreInfoDialog(entity);
            return;
        }

        try {
            JSONObject actionObject = new JSONObject(actionString);
            performClickAction(actionObject, entity);
        } catch (JSONException e) {
            Log.e(TAG, "handleOnClickListener: exception = " + e.toString() );
        }
    }

    /**
     * Same flow as the tap handler, but it reads hold_action; the long-press listener returns true
     * either way, so the press is consumed.
     */
    private void handleLongPressListener(Entity entity){
        String actionString = entity.attributes.getString("hold_action");

        if (TextUtils.isEmpty(actionString)){
            showMoreInfoDialog(entity);
            return;
        }

        try {
            JSONObject actionObject = new JSONObject(actionString);
            performClickAction(actionObject, entity);
        } catch (JSONException e) {
            Log.e(TAG, "handleLongPressListener: exception = " + e.toString() );
        }
    }

    /**
     * Dispatches on the "action" value: none and navigate do nothing, and an unrecognized value
     * matches no case. A missing "action" key throws JSONException, which is logged.
     */
    private void performClickAction(JSONObject actionObject, Entity entity){
        try {
            String actionString = actionObject.getString("action");
            switch (actionString) {
                case NONE:
                    break;
                case MORE_INFO:
                    showMoreInfoDialog(entity);
                    break;
                case TOGGLE:

                    // The toggle direction comes from the current state: if the state equals the
                    // entity's on-state, shouldTurnOn is false and the request turns it off; any
                    // other state asks to turn it on.
                    boolean shouldTurnOn = !entity.getCurrentState().equals(HassUtils.getOnState(entity, true));
                    // Groups get a group toggle request; other entities use the plain toggle
                    // request.
                    if (entity.isGroup()) {
                        mClient.send(new GroupToggleRequest(entity, shouldTurnOn), null);
                    } else {
                        mClient.send(
                                new ToggleRequest(entity, shouldTurnOn),
                                null);
                    }
                    break;
                case CALL_SERVICE:
                    String service = "";
                    if (actionObject.has(SERVICE)) service = actionObject.getString(SERVICE);
                    // With no service name, the call is abandoned before any request is built.
                    if (TextUtils.isEmpty(service)) return;

                    String serviceData = "";
                    if (actionObject.has(SERVICE_DATA)) serviceData = actionObject.getString(SERVICE_DATA);
                    // service_data is itself parsed from text, and each of its top-level keys is
                    // copied into the request data; a malformed service_data throws JSONException
                    // and no request is sent.
                    ServiceData data = new ServiceData("");
                    if (!TextUtils.isEmpty(serviceData)){
                        JSONObject dataObj = new JSONObject(serviceData);
                        Iterator<String> iter = dataObj.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            data.put(key, dataObj.get(key));
                        }
                    }

                    // The service must read "domain.service"; with no dot, the action is dropped
                    // silently.
                    String[] serviceParts = service.split("\\.");
                    if (serviceParts.length < 2) return;
                    // Example: "light.turn_on" gives domain "light" and service "turn_on"; for
                    // "a.b.c" only the first two parts are used.
                    send(new ServiceRequest(serviceParts[0], serviceParts[1], data), null);

                    break;
                case NAVIGATE:
                    break;
            }

        } catch (JSONException e) {
            Log.e(TAG, "handleLongPressListener: exception = " + e.toString() );
        }
    }
}
