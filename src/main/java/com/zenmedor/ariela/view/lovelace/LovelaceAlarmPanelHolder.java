/*
 * Shows an alarm control panel card and sends arm and disarm requests for the alarm entity that
 * the card's "entity" attribute names. updateViews resolves and caches that child entity, then
 * sets the keypad, arm buttons, panels, tint, status icon and label from the card's "states" list
 * and the child's state and code_format. onEntityUpdated replaces the cached child when its id
 * matches and redraws. The keypad and the text field share one code buffer, editPassword. Each
 * action button reads that buffer, clears it and sends an alarm_control_panel service call with
 * the code.
 */
package com.zenmedor.ariela.view.lovelace;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.service.ServiceClient;

import org.json.JSONArray;
import org.json.JSONException;

public class LovelaceAlarmPanelHolder extends LovelaceGroupViewHolder{
    private final static String TAG = Utils.makeTAG(LovelaceAlarmPanelHolder.class);
    private TextView mName;
    private ImageView mImageStatus;
    private TextView mStatusView;
    private LinearLayout panelArmed, panelDisarmed;
    private EditText editPassword;
    private Button mArmHomeBtn;
    private Button mArmAwayBtn;
    private Button mArmNightBtn;
    private Button mDisarmBtn;
    private Button mCustomBypassBtn;
    private ImageView mRoundCircle;
    private LinearLayout mLayoutInput;

    /**
     * Alarm entity shown by this card, looked up lazily in updateViews and replaced by
     * onEntityUpdated; null until the lookup succeeds, and requests are dropped while it is null.
     */
    private Entity mChildEntity;

    private static final String ALARM_CODE_FORMAT = "code_format";
    private static final String CODE_STR = "code";

    private static final String ALARM_HOME_REQUEST = "alarm_arm_home";
    private static final String ALARM_DISARMED = "disarmed";
    private static final String ALARM_NUMBER_FORMAT = "Number";
    private static final String ALARM_ARM_AWAY_REQUEST = "alarm_arm_away";
    private static final String ALARM_ARM_NIGHT = "alarm_arm_night";
    private static final String ALARM_CUSTOM_BYPASS = "alarm_arm_custom_bypass";
    private static final String DISARM_REQUEST = "alarm_disarm";

    public LovelaceAlarmPanelHolder(View itemView) {
        super(itemView);
        mName = itemView.findViewById(R.id.name);
        editPassword = itemView.findViewById(R.id.editPassword);
        panelArmed = itemView.findViewById(R.id.panelArmed);
        panelDisarmed = itemView.findViewById(R.id.panelDisarmed);
        mArmHomeBtn  = itemView.findViewById(R.id.armHomeBtn);
        mArmAwayBtn  = itemView.findViewById(R.id.armAwayBtn);
        mDisarmBtn   = itemView.findViewById(R.id.disarmBtn);
        mCustomBypassBtn  = itemView.findViewById(R.id.armCustomBypassBtn);
        mArmNightBtn   = itemView.findViewById(R.id.armNightBtn);
        mRoundCircle = itemView.findViewById(R.id.roundCircle);
        mImageStatus = itemView.findViewById(R.id.imageStatus);
        mStatusView = itemView.findViewById(R.id.statusView);
        mLayoutInput = itemView.findViewById(R.id.panelInput);
        // Any of these IME actions, including UNSPECIFIED (hardware Enter), hides the soft
        // keyboard and consumes the event instead of passing it on.
        editPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_SEND ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                InputMethodManager inputManager = ((InputMethodManager)
                        mContext.
                                getSystemService(Context.INPUT_METHOD_SERVICE));
                if (inputManager != null) {
                    inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return true; // consume.
            }
            return false; // pass on to other listeners.
        });
        // Handle Arm actions
        mArmHomeBtn.setOnClickListener(view -> {
            try {
                // Each action button takes the current code, clears the field before the request
                // is sent, then sends its own alarm service; an empty field sends an empty code.
                String password = editPassword.getText().toString();
                editPassword.setText("");
                sendAlarmRequest(ALARM_HOME_REQUEST, password);
            } catch (Exception e) {
                Log.e(TAG, "exce = " + e.toString());
            }
        });
        mArmAwayBtn.setOnClickListener(view -> {
            String password = editPassword.getText().toString();
            editPassword.setText("");
            sendAlarmRequest(ALARM_ARM_AWAY_REQUEST, password);
        });

        mDisarmBtn.setOnClickListener(view -> {
            String password = editPassword.getText().toString();
            editPassword.setText("");
            sendAlarmRequest(DISARM_REQUEST, password);
        });

        mCustomBypassBtn.setOnClickListener(view -> {
            String password = editPassword.getText().toString();
            editPassword.setText("");
            sendAlarmRequest(ALARM_CUSTOM_BYPASS, password);
        });

        mArmNightBtn.setOnClickListener(view -> {
            String password = editPassword.getText().toString();
            editPassword.setText("");
            sendAlarmRequest(ALARM_ARM_NIGHT, password);
        });

        MaterialButton buttonOne = itemView.findViewById(R.id.buttonOne);
        buttonOne.setOnClickListener(mInputClickListener);

        MaterialButton buttonTwo = itemView.findViewById(R.id.buttonTwo);
        buttonTwo.setOnClickListener(mInputClickListener);

        MaterialButton buttonThree = itemView.findViewById(R.id.buttonThree);
        buttonThree.setOnClickListener(mInputClickListener);

        MaterialButton buttonFour = itemView.findViewById(R.id.buttonFour);
        buttonFour.setOnClickListener(mInputClickListener);

        MaterialButton buttonFive = itemView.findViewById(R.id.buttonFive);
        buttonFive.setOnClickListener(mInputClickListener);

        MaterialButton buttonSix = itemView.findViewById(R.id.buttonSix);
        buttonSix.setOnClickListener(mInputClickListener);

        MaterialButton buttonSeven = itemView.findViewById(R.id.buttonSeven);
        buttonSeven.setOnClickListener(mInputClickListener);

        MaterialButton buttonEight = itemView.findViewById(R.id.buttonEight);
        buttonEight.setOnClickListener(mInputClickListener);

        MaterialButton buttonNine = itemView.findViewById(R.id.buttonNine);
        buttonNine.setOnClickListener(mInputClickListener);

        MaterialButton buttonZero = itemView.findViewById(R.id.buttonZero);
        buttonZero.setOnClickListener(mInputClickListener);

        MaterialButton buttonClear = itemView.findViewById(R.id.buttonClear);
        buttonClear.setOnClickListener(mInputClickListener);


    }
    /**
     * Shared by all eleven keypad buttons: digit buttons append their digit, and any other id,
     * such as buttonClear, leaves text empty and clears the whole field. For example, a field
     * holding "12" plus buttonThree becomes "123".
     */
    private View.OnClickListener mInputClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String text = "";
            switch (view.getId()) {
                case R.id.buttonZero:
                    text = "0";
                    break;
                case R.id.buttonOne:
                    text = "1";
                    break;
                case R.id.buttonTwo:
                    text = "2";
                    break;
                case R.id.buttonThree:
                    text = "3";
                    break;
                case R.id.buttonFour:
                    text = "4";
                    break;
                case R.id.buttonFive:
                    text = "5";
                    break;
                case R.id.buttonSix:
                    text = "6";
                    break;
                case R.id.buttonSeven:
                    text = "7";
                    break;
                case R.id.buttonEight:
                    text = "8";
                    break;
                case R.id.buttonNine:
                    text = "9";
                    break;
                default:
                    break;
            }
            if (TextUtils.isEmpty(text)) {
                editPassword.setText("");
            } else {
                editPassword.setText(editPassword.getText() + text);
            }

        }
    };
    /**
     * Returns true only when value is non-empty and equals one of the array's string items; a null
     * or empty array or an empty value gives false.
     */
    private boolean hasJSONArrayValue(JSONArray json, String value) throws JSONException {
        if (json != null && json.length() != 0 && !TextUtils.isEmpty(value)) {
            for (int i = 0; i < json.length(); i++) {
                if (value.equals(json.getString(i))) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Used to update the panel views from the child alarm entity
     */
    @Override
    protected void updateViews() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "updateViews: called");
        try {
            // The child lookup runs only once; after that the cached entity, or the one pushed by
            // onEntityUpdated, is reused.
            if (mChildEntity == null) {
                String entityId = (String) entity.attributes.get("entity");
                mChildEntity = ServiceClient.getInstance(mContext).getEntities().get(entityId);

            }

        } catch (Exception e) {
            Log.e(TAG, "updateViews: exception = " + e.toString() );
        }
        if (mChildEntity == null) {
            Log.e(TAG, "updateViews: null child alarm");
            return;
        }
        Log.e(TAG, "updateViews = " + mChildEntity.toString() + " entity = " + entity.toString());
        // A child with no code_format needs no code, so both the text field and the keypad are
        // hidden.
        if (mChildEntity.attributes.isNull(ALARM_CODE_FORMAT)) {
            editPassword.setVisibility(View.GONE);
            mLayoutInput.setVisibility(View.GONE);
        } else {
            editPassword.setVisibility(View.VISIBLE);
            mLayoutInput.setVisibility(View.VISIBLE);
        }
        if (mName != null) {
            // A non-empty "name" on the card overrides the child's friendly name.
            String name = entity.attributes.has("name")?entity.attributes.getString("name"):"";
            if (TextUtils.isEmpty(name)) {
                name = mChildEntity.getFriendlyName();

            }
            mName.setText(name);
        }
        final String _supportModes = entity.attributes.has("states")?entity.attributes.getString("states"):"";
        // With no "states" configured, only the arm_away and arm_home buttons are shown. Each arm
        // button is visible only if its mode appears in the array; a malformed array is logged and
        // leaves the visibilities as they were.
        final String supportStates = TextUtils.isEmpty(_supportModes)?"[\"arm_away\",\"arm_home\"]":_supportModes;
        try {
            JSONArray stateSupport = new JSONArray(supportStates);
            mArmAwayBtn.setVisibility(hasJSONArrayValue(stateSupport, "arm_away")?View.VISIBLE:View.GONE);
            mArmNightBtn.setVisibility(hasJSONArrayValue(stateSupport, "arm_night")?View.VISIBLE:View.GONE);
            mArmHomeBtn.setVisibility(hasJSONArrayValue(stateSupport, "arm_home")?View.VISIBLE:View.GONE);
            mCustomBypassBtn.setVisibility(hasJSONArrayValue(stateSupport, "arm_custom_bypass")?View.VISIBLE:View.GONE);
        } catch (JSONException ex) {
            Log.e(TAG, "updateViews: json exception = " + ex.toString() );
        }
        // A code_format of exactly "Number" gives a numeric password field; any other format gives
        // a masked text field.
        if (ALARM_NUMBER_FORMAT.equals(mChildEntity.attributes.getString(ALARM_CODE_FORMAT))) {
            editPassword.setInputType(InputType.TYPE_CLASS_NUMBER |
                    InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        } else {
            editPassword.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // Only the exact state "disarmed" counts as disarmed; every other state, including pending
        // and triggered, shows the armed panel and the off tint.
        boolean isDisarmed = ALARM_DISARMED.equals(mChildEntity.getCurrentState());
        panelArmed.setVisibility(isDisarmed?View.GONE:View.VISIBLE);
        panelDisarmed.setVisibility(isDisarmed?View.VISIBLE:View.GONE);
        mRoundCircle.setColorFilter(isDisarmed?
                getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_on))
                :getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_off)));
        updateStatusImage();
        // The label text comes from the child's state; an empty label hides the status view.
        if (!TextUtils.isEmpty(getStateIconLabel())) {
            mStatusView.setText(getStateIconLabel());
            mStatusView.setVisibility(View.VISIBLE);
        } else {
            mStatusView.setVisibility(View.GONE);
        }

    }

    /**
     * On entity updated callback, update the view
     * @param entity_updated
     */
    @Override
    public void onEntityUpdated(Entity entity_updated) {
        if (entity == null) {
            Log.e(TAG, "onEntityUpdated: null entity");
            return;
        }
        if (entity_updated == null) {
            Log.e(TAG, "onEntityUpdated: null entity_updated");
            return;
        }
        if (TextUtils.equals((String)entity.attributes.get("entity"), entity_updated.id)) {
            mChildEntity = entity_updated;
            if (mChildEntity != null) {
                updateViews();
            }
        }

    }
    /**
     * Picks an MDI icon from the child's state, falling back to shield-outline for pending and any
     * unlisted state, then loads it asynchronously and tints it like the round circle.
     */
    private void updateStatusImage() {
        String icon = "mdi:" + "shield-outline";
        String iconname ;
        String iconLink;
        switch (mChildEntity.getCurrentState()) {
            case "disarmed":
                icon = "mdi:" + "verified";
                break;
            case "triggered":
                icon = "mdi:" + "bell-ring";
                break;
            case "pending":
                break;
            case "armed_home":
            case "armed_night":
                icon = "mdi:" + "security-home" ;
                break;
            case "armed_away":
                icon = "mdi:" + "security-lock";
                break;
            case "armed_custom_bypass":
                icon = "mdi:" + "security";
                break;
        }
        // Captured before the asynchronous load so the callback tints by the state at request
        // time.
        boolean isDisarmed = ALARM_DISARMED.equals(mChildEntity.getCurrentState());
        // Drops the four-character "mdi:" prefix, e.g. "mdi:security-home" gives "security-home"
        // as the drawable name.
        iconname = icon.substring(4);
        iconLink = ImageUtils.getInstance(mContext).getMDIImageLink(icon);
        try {
            ImageUtils.getInstance(mContext).getEntityDrawable(iconname, iconLink, d -> {
                if (d != null) {
                    // Clearing the drawable first forces the view to take the new one even when it
                    // reloads the same image.
                    mImageStatus.setImageDrawable(null);
                    mImageStatus.setImageDrawable(d);
                    mImageStatus.setColorFilter(isDisarmed?getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_on))
                            :getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_off)));
                } else {
                    Log.e(TAG, "updateStatusImage: failed to load drawable");
                }

            });
        } catch(Exception ex) {
            Log.e(TAG, "updateStatusImage: exception = " + ex.toString() );
        }
    }
    /**
     * Builds the status text: empty for disarmed, triggered or empty states; otherwise the second
     * underscore-separated word, uppercased. For example "armed_night" gives "NIGHT",
     * "armed_custom_bypass" gives "CUSTOM" and "pending" gives "PENDING".
     */
    private String getStateIconLabel() {

        String state = mChildEntity.getCurrentState();

        if (ALARM_DISARMED.equals(state) || "triggered".equals(state) ||
                TextUtils.isEmpty(state)) {
            return "";
        }
        String[] split;
        if (state.contains("_")) {
            split = state.split("_");
            state = split[1];

        }
        return state.toUpperCase();
    }
    /**
     * Service call in the alarm_control_panel domain that carries the entered code under the
     * "code" data key.
     */
    private class AlarmRequest extends ServiceRequest {
        AlarmRequest(String alarmservice, String entity, String secret) {
            super("alarm_control_panel", alarmservice, entity);
            data.put(CODE_STR, secret);
        }
    }
    /**
     * Logs and drops the request when the child entity has not been resolved yet, so a button
     * press before the first successful updateViews sends nothing.
     */
    private void sendAlarmRequest(String service, String code) {
        if (mChildEntity == null) {
            Log.e(TAG, "sendAlarmRequest: null child entity");
            return;
        }
        send(new AlarmRequest(service,mChildEntity.id,code),null);
    }
}
