/*
 * Shows one entity's details in a dialog: its state, name, time since it last changed, an icon and
 * one row per attribute. The constructor fills every view once from the passed entity. Switch
 * entities get a toggle in place of the state text, and a speed_list attribute becomes a spinner.
 * Both controls send their change through sendCommand as a command string on the wearable message
 * channel. Sun-event attributes are shown as a calendar date, while last_changed and
 * last_triggered are shown as elapsed time.
 */
package com.zenmedor.arielawear;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.HassRequest;
import com.zenmedor.arielacore.api.requests.SelectRequest;
import com.zenmedor.arielacore.api.requests.ToggleRequest;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.IServiceClientCallback;
import com.zenmedor.arielacore.wearable.WearMessageHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Of the service callbacks, only a server switch does anything (it closes the dialog); the others
 * have empty bodies.
 */
public class AdvEntityInfoDialog extends Dialog implements IServiceClientCallback {
    private static final String TAG = Utils.makeTAG(AdvEntityInfoDialog.class);

    private static final String ALARM_NUMBER_FORMAT = "Number";
    private static final String ALARM_CODE_FORMAT = "code_format";
    private static final String ALARM_DISARMED = "disarmed";
    private static final String DISARM_REQUEST = "alarm_disarm";
    private static final String ALARM_HOME_REQUEST = "alarm_arm_home";
    private static final String ALARM_AWAY_REQUEST = "alarm_arm_away";
    private static final String ALARM_NIGHT_REQUEST = "alarm_arm_night";
    private static final String ALARM_CUSTOM_BYPASS_REQUEST = "alarm_arm_custom_bypass";
    /**
     * Attribute shown as elapsed time through formatTimestamp rather than as a date.
     */
    private static final String LAST_TRIGGERED = "last_triggered";

    /**
     * Attribute names whose values setItemDescription passes to formatTimestamp2, which shows them
     * as an absolute date.
     */
    private static final String NEXT_MIDNIGHT = "next_midnight";
    private static final String NEXT_DAWN = "next_dawn";
    private static final String NEXT_SETTING = "next_setting";
    private static final String NEXT_NOON = "next_noon";
    private static final String NEXT_DUSK = "next_dusk";
    private static final String NEXT_RISING = "next_rising";

    private Button mArmHomeBtn;
    private Button mArmAwayBtn;
    private Button mDisarmBtn;
    private Entity mEntity;
    private Context mContext;

    /**
     * Centres the window at full width with height wrapping its content, then fills each view from
     * the entity.
     */
    public AdvEntityInfoDialog(Entity entity, Context context) {
        super(context);
        setContentView(R.layout.layout_more_device_tracker);
        this.mEntity = entity;
        this.mContext = context;

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        // Clearing the blur flag leaves the content behind the dialog unblurred.
        params.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(params);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView statusView = (TextView)findViewById(R.id.statusView);
        statusView.setText(entity.getCurrentState());

        Switch stateSwitch = (Switch)findViewById(R.id.state_switch);
        if (entity.type == EntityType.SWITCH) {
            stateSwitch.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.GONE);
            // The switch starts checked only when the state text equals the on state that
            // HassUtils gives for this entity.
            stateSwitch.setChecked(entity.getCurrentState().equals(HassUtils.getOnState(entity, true)));
            // By the time the click listener runs, the switch has already toggled, so isChecked is
            // the state the user just chose.
            stateSwitch.setOnClickListener(view -> {
                sendCommand(new ToggleRequest(entity, stateSwitch.isChecked()));
            });
        } else {
            stateSwitch.setVisibility(View.GONE);
        }

        ((TextView)findViewById(R.id.entityName)).setText(entity.getFriendlyName());
        TextView entityLastSaw = (TextView)findViewById(R.id.entityLastSaw);
        // Hidden first and shown only for non-empty text. A null last_changed makes
        // formatTimestamp catch the exception and return null, so the row stays hidden; an
        // unparsable string is shown as it is.
        entityLastSaw.setVisibility(View.GONE);
        try {
            String timestamp = formatTimestamp(entity.last_changed);
            if (!TextUtils.isEmpty(timestamp)) {
                entityLastSaw.setText(timestamp);
                entityLastSaw.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            Log.e(TAG, "exception = " + ex.toString());
        }

        ImageView imageView = (ImageView) findViewById(R.id.imageLogo);
        // The icon stays hidden until the drawable callback runs; if the lookup throws, the dialog
        // opens without an icon.
        imageView.setVisibility(View.GONE);
        try {
            ImageUtils.getInstance(getContext()).getEntityDrawable(getContext(), mEntity, (d) -> {
                imageView.setImageDrawable(d);
                imageView.setVisibility(View.VISIBLE);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Alarm panels get no attribute rows.
        if (!mEntity.isAlarmPanel()) {
            initExtendedOptions();
        }
    }

    /**
     * Keeps only the largest nonzero unit and drops the rest. Example: 3,725,000 ms gives 3725 s,
     * which is 62 min (1 h 2 min), so the result is "1 hour ago". 59,999 ms gives "59 seconds
     * ago". Anything over a day is still counted in hours, e.g. "50 hours ago".
     */
    public static String formatUpdateTime(Context context, long timeDiff) {
        long seconds = timeDiff / 1000;
        long minutes = seconds / 60;
        seconds %= 60;
        long hours = minutes / 60;
        minutes %= 60;

        if (hours ==0 && minutes == 0) {
            return seconds + " seconds ago";
        }

        if (hours ==0) {
            if (minutes == 1) {
                return minutes + " minute ago";
            }
            return minutes + " minutes ago";
        }
        if (hours == 1) {
            return hours + " hour ago";
        }
        return hours + " hours ago";
    }

    /**
     * Parses whole seconds plus a zone offset matched by the Z pattern. It prints month
     * abbreviation, day, year and 24-hour time in the default zone and locale. On any failure it
     * returns the input unchanged; a null input returns null.
     */
    private String formatTimestamp2(String timestamp) {
        try {
            SimpleDateFormat sInput = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            Date date= sInput.parse(timestamp);

            SimpleDateFormat sOutput = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
            return sOutput.format(date);
        } catch (Exception ex) {
            Log.e(TAG, "formatTimestamp2: exception = " + ex.toString());
        }
        return timestamp;
    }

    /**
     * Gives the age of a timestamp with fractional seconds by taking the current time minus the
     * parsed time and passing it to formatUpdateTime. On failure it returns the input, or null for
     * a null input.
     */
    private String formatTimestamp(String timestamp) {
        try {
            // SimpleDateFormat reads the fraction as a millisecond count, so it is cut to three
            // digits first. For example, .123456 becomes .123, which is 123 ms.
            SimpleDateFormat sInput = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ");
            // The regex needs at least four fraction digits, so a short fraction is left alone and
            // SSS reads it as a count, e.g. .5 as 5 ms.
            Date date= sInput.parse(timestamp.replaceFirst("(\\.\\d{3})\\d+", "$1"));
            Calendar lastCalendar = Calendar.getInstance();
            lastCalendar.setTime(date);
            long lastTimeMills = lastCalendar.getTimeInMillis();
            Calendar currentCalendar = Calendar.getInstance();
            long currentTimeMills = currentCalendar.getTimeInMillis();
            long diff = currentTimeMills - lastTimeMills;
            // A timestamp ahead of the device clock is clamped to zero and shows "0 seconds ago"
            // rather than a negative age.
            if (diff < 0) {
                diff = 0;
            }

            return formatUpdateTime(mContext, diff);
        } catch (Exception ex) {
            Log.e(TAG, "formatTimestamp: exception = " + ex.toString());
        }
        return timestamp;
    }

    @Override
    public void dismiss() {
        if (Utils.DEBUG) {
            Log.d(TAG, "dismiss: called");
        }
        super.dismiss();
    }

    @Override
    public void onWebsocketConnected() {

    }

    @Override
    public void onWebsocketDisconnected() {

    }

    @Override
    public void onServiceConnected() {

    }

    @Override
    public void onEntitiesAvailable(Map<String, Entity> entities) {

    }

    @Override
    public void onLovelaceConfigurationChanged() {

    }

    @Override
    public void onSwitchServerEvent() {
        dismiss();
    }

    @Override
    public void onEntityUpdated(Entity entity) {
    
    }

    /**
     * Chooses the formatter by attribute name: the six sun-event names get a date, last_triggered
     * gets elapsed time, and any other value is shown as given. Empty or null formatter output
     * becomes "Unknown".
     */
    private void setItemDescription(String attributeName, String value, TextView textView) {
        if (NEXT_MIDNIGHT.equals(attributeName)
                || NEXT_DAWN.equals(attributeName)
                || NEXT_SETTING.equals(attributeName)
                || NEXT_NOON.equals(attributeName)
                || NEXT_DUSK.equals(attributeName)
                || NEXT_RISING.equals(attributeName)) {
            String timestamp = formatTimestamp2(value);
            if (TextUtils.isEmpty(timestamp)) {
                timestamp = "Unknown";
            }
            textView.setText(timestamp);
            return;
        } else if (LAST_TRIGGERED.equals(attributeName)) {
            String timestamp = formatTimestamp(value);
            if (TextUtils.isEmpty(timestamp)) {
                timestamp = "Unknown";
            }
            textView.setText(timestamp);
            return;
        }

        textView.setText(value);
    }

    /**
     * Adds a name/value row to infoLayout for each key of the attributes' JSON form. It skips id,
     * supported_features, friendly_name, icon and entity_picture. If the conversion throws or
     * gives no keys, the whole layout is hidden. Each key has its own try, so a failing attribute
     * loses only its own row.
     */
    private void initExtendedOptions() {
        LinearLayout infoLayout = (LinearLayout) findViewById(R.id.infoLayout);

        Iterator<String> iterator = null;
        JSONObject json = null;
        try {
            json = mEntity.attributes.toStockJson();
            iterator = json.keys();
        } catch (Exception ex) {
            Log.e(TAG, "onCreate: exception = " + ex.toString());
        }

        if (iterator == null || !iterator.hasNext()) {
            infoLayout.setVisibility(View.GONE);
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        while (iterator != null && iterator.hasNext()) {
            try {
                String current = iterator.next();
                if ("id".equals(current)  || "supported_features".equals(current)
                        || "friendly_name".equals(current) || "icon".equals(current)
                        || "entity_picture".equals(current)) {
                    continue;
                }

                View view;
                // speed_list gets a spinner row; its label is still built from the key.
                if ("speed_list".equals(current)) {
                    view = initSpeedSelection(inflater, mEntity);
                } else {
                    view = inflater.inflate(R.layout.layout_entity_info_item, null);
                    TextView valueView = (TextView) view.findViewById(R.id.viewValue);
                    setItemDescription(current, String.valueOf(json.get(current)), valueView);
                }

                if (view == null) {
                    Log.e(TAG, "onCreate: null view");
                    continue;
                }
                TextView nameView = (TextView) view.findViewById(R.id.viewName);
                // Labels turn underscores into spaces and capitalise the first letter, e.g.
                // next_dawn becomes "Next dawn"; an empty key throws and that row is skipped.
                String aString = current.replace('_', ' ');
                aString = Character.toUpperCase(aString.charAt(0)) + aString.substring(1);
                nameView.setText(aString);

                infoLayout.addView(view);
            } catch (Exception ex) {
                Log.e(TAG, "onCreate: exception = " + ex.toString());
            }
        }
    }

    /**
     * Fills the spinner with the speed_list values and preselects the one equal to the current
     * state; with no match, indexOf passes -1. Selecting an item sends a SelectRequest with the
     * chosen text. Without a list, the row is returned with an empty spinner.
     */
    private View initSpeedSelection(LayoutInflater inflater, Entity aEntity) {
        View view = inflater.inflate(R.layout.layout_entity_info_item_selection, null);
        com.zenmedor.ariela.common.nicespinner.NiceSpinner speedSpinner = view.findViewById(R.id.operationSpinner);

        List<String> speed_list = aEntity.attributes.getList("speed_list", String.class);
        if (speed_list != null) {
            speedSpinner.setAdapter(new ArrayAdapter(speedSpinner.getContext(), R.layout.support_simple_spinner_dropdown_item, speed_list.toArray()));
            speedSpinner.setSelectedIndex(speed_list.indexOf(aEntity.getCurrentState()));

            speedSpinner.setOnSpinnerItemSelectedListener((parent, v, position, id) ->
                    sendCommand(new SelectRequest(aEntity, (String) parent.getItemAtPosition(position))));
        } else {
            Log.e(TAG, "initSpeedSelection: null options??");
        }
        return view;
    }

    /**
     * Serialises the request to JSON text and sends it on the command message path; no reply is
     * awaited or read here.
     */
    private void sendCommand(HassRequest hReq) {
        WearMessageHandler.sendMessage(mContext, "/ariela_msg_send_command", hReq.toAson().toString());
    }
}
