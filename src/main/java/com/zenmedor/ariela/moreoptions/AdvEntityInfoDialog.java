/*
 * Shows a dialog with details and controls for one entity, taken from the shared ServiceClient and
 * kept current by registering as its listener until dismiss removes it. The constructor builds the
 * header, the on/off switch and the last-changed time. It then fills infoLayout with a media
 * player panel, an alarm panel or a generic attribute list; that list may also add vacuum, speed,
 * date-time, automation or light controls. Every control sends a ServiceRequest subclass through
 * mClient. Entities whose unit of measurement matches an accepted prefix also get a history chart,
 * drawn on the main thread once the history arrives, and onEntityUpdated swaps in each new entity
 * copy and refreshes the same panels.
 */
package com.zenmedor.ariela.moreoptions;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.common.colorpicker.ColorPickerView;
import com.zenmedor.ariela.common.colorpicker.builder.ColorPickerDialogBuilder;
import com.zenmedor.ariela.common.nicespinner.NiceSpinner;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.GroupToggleRequest;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.api.requests.ToggleRequest;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.service.IServiceClientCallback;
import com.zenmedor.arielacore.service.ServiceClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements IServiceClientCallback so the client can push entity updates and server switches to
 * the dialog. The listener is registered in the constructor and removed in dismiss, and only
 * onEntityUpdated and onSwitchServerEvent do any work.
 */
public class AdvEntityInfoDialog
        extends Dialog implements IServiceClientCallback {

    /**
     * Bit masks tested against the entity's supported_features integer. A feature counts as
     * present when (features & mask) == mask; for example 0x808 has both the select-source and
     * mute bits set, so the mute button and source spinner show while volume and sound mode stay
     * hidden.
     */
    private static final int SUPPORT_VOLUME_MUTE = 0x00000008;
    private static final int SUPPORT_VOLUME_SET = 0x00000004;
    private static final int SUPPORT_SELECT_SOURCE = 0x00000800;
    private static final int SUPPORT_SELECT_SOUND_MODE = 0x00010000;

    /**
     * Shared client from ServiceClient.getInstance. It is used for the entity lookup, for sending
     * every request and for listener registration.
     */
    ServiceClient mClient;
    private static final String TAG = com.zenmedor.ariela.common.Utils.makeTAG(AdvEntityInfoDialog.class);
    /**
     * The entity being shown, replaced on each matching onEntityUpdated. Lambdas that read mEntity
     * at click time see the latest copy, while those that capture the parameter e in
     * initBrightnessControl or initSpeedSelection keep the copy passed when that panel was built.
     */
    Entity mEntity;
    private Context mContext;
    /**
     * Attribute keys that initExtendedOptions never lists as plain name/value rows.
     * isExtendedInfoAllowed matches them exactly and case-sensitively. Some, such as effect_list,
     * fan_speed_list and battery_level, are shown by dedicated controls instead.
     */
    private final String[] mRejectedInfoItems = new String[]{"id", "supported_features", "icon", "friendly_name", "entity_picture", "battery_level"
    , "battery_icon", "fan_speed", "fan_speed_list", "entity_id", "tap_action", "hold_action", "effect", "effect_list", "xy_color", "rgb_color", "hs_color"
    , "plant_min_value", "plant_max_value", "device_class", "order", "hidden", "auto"};

    /**
     * Service names passed as the function of AlarmRequest in the alarm_control_panel domain.
     */
    private static final String DISARM_REQUEST = "alarm_disarm";
    private static final String ALARM_HOME_REQUEST = "alarm_arm_home";
    private static final String ALARM_NIGHT_REQUEST = "alarm_arm_night";
    private static final String ALARM_AWAY_REQUEST = "alarm_arm_away";
    /**
     * State value compared with the current state to decide between the arm buttons and the disarm
     * button.
     */
    private static final String ALARM_DISARMED = "disarmed";
    private static final String ALARM_CUSTOM_BYPASS_REQUEST = "alarm_arm_custom_bypass";
    /**
     * When the code_format attribute equals this exact string, the password field gets a numeric
     * keypad.
     */
    private static final String ALARM_NUMBER_FORMAT = "Number";
    private static final String ALARM_CODE_FORMAT = "code_format";

    /**
     * Attribute keys whose values setItemDescription reformats with formatTimestamp2 instead of
     * showing them raw.
     */
    private static final String NEXT_MIDNIGHT = "next_midnight";
    private static final String NEXT_DAWN = "next_dawn";
    private static final String NEXT_SETTING = "next_setting";
    private static final String NEXT_NOON = "next_noon";
    private static final String NEXT_DUSK  = "next_dusk";
    private static final String NEXT_RISING = "next_rising";
    /**
     * Formatted with Utils.formatTimestamp rather than formatTimestamp2, with the same fallback to
     * the unknown text.
     */
    private static final String LAST_TRIGGERED = "last_triggered";
    /**
     * Units used as prefixes in mAcceptedHistoryUOM. PERCENT is also appended to the vacuum
     * battery text.
     */
    private static final String PERCENT  = "%";
    private static final String LUX = "lux";
    private static final String WATTS = "W";
    private static final String DEGREES = "\u00B0";
    private static final String LX = "lx";
    private static final String DEGREES_TXT = "degrees";

    /**
     * Hidden until updateEntityImage receives a drawable. updateColor returns early while this is
     * still null.
     */
    private ImageView mImageLogo;

    /**
     * Unit prefixes that enable the history chart. The constructor lowercases both sides and uses
     * startsWith, so "°C" matches DEGREES and "kWh" matches, but "kW" matches nothing. Single
     * letters such as "v", "a" or "L" accept any unit that starts with that letter.
     */
    private final String[] mAcceptedHistoryUOM = new String[]{PERCENT, LX, LUX, WATTS, DEGREES, DEGREES_TXT, "v", "a", "kWh"
    , "i", "L", "dB", "mm"};

    /**
     * Builds the whole dialog synchronously. The content view must be set before every
     * findViewById below. The entity argument supplies the id to look up and the friendly name for
     * the header and name views, while everything else reads mEntity.
     */
    public AdvEntityInfoDialog(Entity entity, Context context) {
        super(context);

        mClient = null;
        // Window features must be requested before setContentView adds the content, or the
        // platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.layout_more_device_tracker);

        mClient = ServiceClient.getInstance(mContext);
        // From here until dismiss, onEntityUpdated may be called with fresh copies of any entity.
        mClient.addListener(this);

        // Prefers the client's stored copy for this id and falls back to the passed object when
        // the client has none.
        mEntity = mClient.getEntityById(entity.id);
        if (mEntity == null) {
            mEntity = entity;
        }
        // Applied to whichever copy was chosen, before the status text and image are built.
        // updateEntityImage applies it again on each refresh.
        HassUtils.applyDefaultIcon(mEntity);

        mContext = context;

        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // Centers the dialog, clears the blur flag, and then stretches it to full width with
        // height wrapping its content.
        wlp.gravity = Gravity.CENTER;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(wlp);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView headerView = findViewById(R.id.headerName);
        headerView.setText(entity.getFriendlyName());

        ImageButton closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(view -> dismiss());

        TextView statusView = findViewById(R.id.statusView);

        // Linkify turns recognised URLs, emails and numbers in the state into link spans.
        // LinkMovementMethod is what makes those spans respond to taps.
        SpannableString s = new SpannableString(Utils.getEntityFormattedState(mEntity, mContext));
        Linkify.addLinks(s, Linkify.ALL);
        statusView.setText(s);
        statusView.setMovementMethod(LinkMovementMethod.getInstance());

        final Switch stateSwitch = findViewById(R.id.state_switch);

        // The switch is offered only when the state equals one of the two strings
        // HassUtils.getOnState returns for true and false. An empty state or any other value keeps
        // the read-only status text.
        boolean enabled = !TextUtils.isEmpty(mEntity.getCurrentState())
                && (mEntity.getCurrentState().equals(HassUtils.getOnState(mEntity, true))
                || mEntity.getCurrentState().equals(HassUtils.getOnState(mEntity, false)));

        // Binary sensors keep the text even when their state matches, since they cannot be
        // toggled.
        if (enabled && !mEntity.isBinarySensor()) {
            stateSwitch.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.GONE);
            // Checked only when the state equals the "on" string for true.
            stateSwitch.setChecked(mEntity.getCurrentState().equals(HassUtils.getOnState(mEntity, true)));
            // CompoundButton flips its checked state before calling the click listener, so
            // isChecked already holds the state the user asked for. Groups go through
            // GroupToggleRequest and other entities through ToggleRequest, and no result is
            // awaited.
            stateSwitch.setOnClickListener(view -> {
                if (mEntity.isGroup()) {
                    mClient.send(new GroupToggleRequest(mEntity, stateSwitch.isChecked()), null);
                } else {
                    mClient.send(new ToggleRequest(mEntity, stateSwitch.isChecked()), null);
                }
            });
        } else {
            stateSwitch.setVisibility(View.GONE);
        }

        TextView tv;
        tv = findViewById(R.id.entityName);
        tv.setText(entity.getFriendlyName());

        tv = findViewById(R.id.entityLastSaw);
        // Hidden first, so the time shows only when formatting returns a non-empty string. An
        // exception while formatting leaves it hidden.
        tv.setVisibility(View.GONE);

        String when;
        try {
            when = com.zenmedor.ariela.common.Utils.formatTimestamp(mContext, mEntity.last_changed);
            if (!TextUtils.isEmpty(when)) {
                tv.setText(when);
                tv.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            Log.e(TAG, "exception = " + ex.toString());
        }

        // Media players are checked first, then alarm panels; everything else gets the generic
        // attribute list. Passing true makes the panel inflate its own layout into infoLayout.
        if (mEntity.isMediaPlayer()) {
            initMediaPlayer(true);
        } else if (mEntity.isAlarmPanel()) {
            initAlarmPanel(true);
        } else {
            initExtendedOptions();
        }

        // check to see if we need to build the chart

        try {
            // Any exception from reading the unit or starting the history fetch is caught below
            // and only means no chart is drawn.
            String uom = mEntity.attributes.getString("unit_of_measurement");
            if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                Log.d(TAG, "onCreate: measurement = " + uom);
            }

            if (!TextUtils.isEmpty(uom)) {
                // Lowercased so the prefix test below ignores case.
                uom = uom.toLowerCase();
            }

            if (!TextUtils.isEmpty(uom)) {
                boolean shouldGraph = false;
                // Stops at the first accepted prefix. For example "°c" starts with "°" and enables
                // the chart, while "ppm" matches none and skips it.
                for (String unit : mAcceptedHistoryUOM) {
                    if (uom.startsWith(unit.toLowerCase())) {
                        shouldGraph = true;
                        break;
                    }
                }

                if (shouldGraph) {
                    if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                        Log.d(TAG, "onCreate: retrieveEntityHistory");
                    }
                    // Returns at once; the chart is built later in processChartArray.
                    retrieveEntityHistory();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "onCreate: failed to execute graph. Ex = " + ex.toString());
        }

        // Stays hidden until the image callback supplies a drawable.
        mImageLogo = findViewById(R.id.imageLogo);
        mImageLogo.setVisibility(View.GONE);
        updateEntityImage();
    }

    /**
     * Tints the logo only when it is a default icon: sensor_tint_on when the state equals the "on"
     * string, sensor_tint_off otherwise. Custom icons have any filter cleared so their own colours
     * show.
     */
    private void updateColor() {
        if (mImageLogo == null) {
            return;
        }

        boolean enabled = mEntity.getCurrentState().equals(HassUtils.getOnState(mEntity, true));
        if (!mEntity.hasDefaultIcon()) {
            mImageLogo.setColorFilter(null);
        } else if (!enabled) {
            mImageLogo.setColorFilter(Utils.getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_off)));
        } else {
            mImageLogo.setColorFilter(Utils.getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_on)));
        }
    }

    /**
     * Parses a timestamp such as yyyy-MM-ddTHH:mm:ss followed by a numeric offset like +0000, and
     * formats it as MMM dd, yyyy HH:mm:ss in the default locale and time zone. On a parse failure
     * the raw input is returned unchanged, so the row still shows something.
     */
    private String formatTimestamp2(String timestamp) {
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(timestamp);
            SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
            return format.format(date);
        } catch (Exception ex) {
            Log.e(TAG, "formatTimestamp2: exception = " + ex.toString());
            return timestamp;
        }
    }

    /**
     * Removes the listener before closing so no further updates reach this dialog.
     * onSwitchServerEvent also comes through here.
     */
    @Override
    public void dismiss() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "dismiss: called");
        }

        if (mClient != null) {
            mClient.removeListener(this);
        }

        super.dismiss();
    }

    /**
     * Binds the media player controls. With butWithNewLayout true the panel is first inflated into
     * infoLayout. With false, as in onEntityUpdated, the existing views are rebound and their
     * listeners replaced, so mute, volume, source and sound mode all reflect the new entity.
     */
    private void initMediaPlayer(boolean butWithNewLayout) {
        if (butWithNewLayout) {
            LinearLayout layout = findViewById(R.id.infoLayout);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout.addView(inflater.inflate(R.layout.layout_entity_info_media_player, null));
        }

        EditText editText = findViewById(R.id.editTTS);
        Button sendBtn = findViewById(R.id.sendBtn);
        // Each send reads the field, clears it right away and sends the text with the first TTS
        // service name. If that request reports failure, the same text is resent once with a
        // second service name and no callback.
        sendBtn.setOnClickListener(view -> {
            final String text = editText.getText().toString();
            mClient.send(new TTSGoogleRequest(mEntity.id, text, "google_say"), new IResultRequestListener.Stub() {
                @Override
                public void onRequestResult(boolean success, byte[] binaryData, boolean flag) {
                    if (!success) {
                        mClient.send(new TTSGoogleRequest(mEntity.id, text, "baidu_say"), null);
                    }
                }
            });
            editText.setText("");
        });

        boolean isMuted;
        // Read once and reused for all four feature checks below.
        int supportedFeatures = mEntity.attributes.getInt("supported_features");
        ImageButton muteButton = findViewById(R.id.muteBtn);
        if ((supportedFeatures & SUPPORT_VOLUME_MUTE) == SUPPORT_VOLUME_MUTE) {
            isMuted = false;
            try {
                if (mEntity.attributes.has("is_volume_muted")) {
                    isMuted = mEntity.attributes.getBool("is_volume_muted");
                }
            } catch (Exception ex) {
                Log.e(TAG, "initMediaPlayer: exception = " + ex.toString());
            }

            muteButton.setImageResource(isMuted ? R.drawable.vector_ic_volume_off : R.drawable.vector_ic_volume_high);
            // Copied to an effectively final local because the lambda cannot capture isMuted,
            // which is reassigned further down. The click asks for the opposite of the mute state
            // at bind time, and a later onEntityUpdated rebinds the button with the fresh value.
            boolean finalIsMuted = isMuted;
            muteButton.setOnClickListener(view -> mClient.send(new PlayerMuteRequest(mEntity.id, !finalIsMuted), null));
        } else {
            muteButton.setVisibility(View.GONE);
        }

        SeekBar seekBar = findViewById(R.id.volume_slider);
        if ((supportedFeatures & SUPPORT_VOLUME_SET) == SUPPORT_VOLUME_SET) {
            // Reread here, outside a try, and used only to disable the slider while muted.
            isMuted = false;
            if (mEntity.attributes.has("is_volume_muted")) {
                isMuted = mEntity.attributes.getBool("is_volume_muted");
            }

            seekBar.setEnabled(!isMuted);

            float volume = 0;
            try {
                if (mEntity.attributes.has("volume_level")) {
                    volume = mEntity.attributes.getFloat("volume_level");
                }
                //volume	float()	Volume as a ratio between 0 and 1.
            } catch (Exception ex) {
                Log.e(TAG, "initMediaPlayer: failed to retrieve volume. Exception = " + ex.toString());
            }

            // volume_level is a 0 to 1 ratio, so it is scaled by 100 and rounded; for example
            // 0.456 becomes progress 46. An absent level leaves the slider at 0.
            seekBar.setProgress(Math.round(volume * 100));

            // Sends only when the finger lifts, so dragging does not send a request per step;
            // progress 46 is sent as 0.46. ACTION_UP is consumed by returning true, while every
            // other event returns false so the SeekBar still tracks the drag.
            seekBar.setOnTouchListener((view, motionEvent) -> {

                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    mClient.send(new PlayerVolumeRequest(mEntity.id, ((float) seekBar.getProgress()) / 100f), null);
                    return true;
                }
                return false;
            });
        } else {
            seekBar.setVisibility(View.GONE);
        }

        // Reused for the source list and then for the sound mode list.
        List<String> inList = null;
        LinearLayout layout = findViewById(R.id.inputSourceLayout);
        if ((supportedFeatures & SUPPORT_SELECT_SOURCE) == SUPPORT_SELECT_SOURCE) {

            try {
                if (mEntity.attributes.has("source_list")) {
                    inList = mEntity.attributes.getList("source_list", String.class);
                }
            } catch (Exception ex) {
                Log.e(TAG, "initMediaPlayer: failed to retrieve source list. Exception = " + ex.toString());
            }

            if (inList != null) {

                ArrayAdapter dataAdapter = new ArrayAdapter<>(mContext,
                        R.layout.support_simple_spinner_dropdown_item, inList.toArray());

                NiceSpinner spinner = findViewById(R.id.sourceSpinner);
                // The listener is cleared before setAdapter and setSelectedIndex, so any selection
                // callback during setup finds no listener and sends nothing. The real listener is
                // attached only after the current value is shown.
                spinner.setOnSpinnerItemSelectedListener(null);
                spinner.setAdapter(dataAdapter);

                // Stays -1 when there is no source attribute or the current source is not in the
                // list, and then the spinner's default selection is left alone.
                int idx = -1;
                if (mEntity.attributes.has("source")) {
                    idx = inList.indexOf(mEntity.attributes.getString("source"));
                }

                if (idx != -1) {
                    spinner.setSelectedIndex(idx);
                }
                List<String> finalInList = inList;
                // Sends the name at the chosen position from the list captured here.
                spinner.setOnSpinnerItemSelectedListener((parent, view, position, id) -> mClient.send(new PlayerSourceRequest(mEntity.id, finalInList.get(position)), null));
            } else {
                Log.e(TAG, "initMediaPlayer: failed to retrieve sources");
            }
        } else {
            layout.setVisibility(View.GONE);
        }

        layout = findViewById(R.id.soundModeLayout);
        if ((supportedFeatures & SUPPORT_SELECT_SOUND_MODE) == SUPPORT_SELECT_SOUND_MODE) {

            // Unlike the source list, this is read without a has() check or try block.
            inList = mEntity.attributes.getList("sound_mode_list", String.class);
            if (inList != null) {
                ArrayAdapter dataAdapter = new ArrayAdapter<>(mContext,
                        R.layout.support_simple_spinner_dropdown_item, inList.toArray());

                NiceSpinner spinner = findViewById(R.id.soundModeSpinner);
                spinner.setOnSpinnerItemSelectedListener(null);
                spinner.setAdapter(dataAdapter);

                // Position of the current sound mode in the list, or -1 when it is not listed.
                int idx = inList.indexOf(mEntity.attributes.getString("sound_mode"));
                if (idx < inList.size()) {
                    spinner.setSelectedIndex(idx);
                }

                List<String> finalInList = inList;
                // Sends the sound mode name at the chosen position.
                spinner.setOnSpinnerItemSelectedListener((parent, view, position, id) -> mClient.send(new PlayerSoundModeRequest(mEntity.id, finalInList.get(position)), null));
            } else {
                Log.e(TAG, "initMediaPlayer: failed to retrieve sources");
            }
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the alarm panel. The password field type and visibility follow code_format, and only
     * one button group is visible: the arm buttons while disarmed, the disarm button otherwise.
     * With false it reuses the already inflated views, which is how onEntityUpdated flips the
     * panel after the state changes.
     */
    private void initAlarmPanel(boolean butWithNewLayout) {
        if (butWithNewLayout) {
            LinearLayout layout = findViewById(R.id.infoLayout);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout.addView(inflater.inflate(R.layout.layout_entity_info_alarm_panel, null));
        }

        EditText editTextPW = findViewById(R.id.editPassword);
        // A numeric password keypad is used only when code_format is exactly "Number"; any other
        // value gets a text password field.
        if (ALARM_NUMBER_FORMAT.equals(mEntity.attributes.getString(ALARM_CODE_FORMAT))) {
            editTextPW.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        } else {
            editTextPW.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        // With no code format the field is hidden, so requests go out with an empty code.
        if (mEntity.attributes.isNull(ALARM_CODE_FORMAT)) {
            editTextPW.setVisibility(View.GONE);
        } else {
            editTextPW.setVisibility(View.VISIBLE);
        }

        boolean disarmed = ALARM_DISARMED.equals(mEntity.getCurrentState());
        LinearLayout layout = findViewById(R.id.panelArmed);
        layout.setVisibility(disarmed ? View.GONE : View.VISIBLE);
        layout = findViewById(R.id.panelDisarmed);
        layout.setVisibility(disarmed ? View.VISIBLE : View.GONE);

        if (disarmed) {
            Button btn = findViewById(R.id.armHomeBtn);
            Button armAwayBtn = findViewById(R.id.armAwayBtn);
            // Each button reads the code, clears the field before sending so it does not linger on
            // screen, and passes the code to sendAlarmRequest with its own service name.
            btn.setOnClickListener(view -> {
                String pw = editTextPW.getText().toString();
                pw = TextUtils.isEmpty(pw) ? "" : pw;
                editTextPW.setText("");
                sendAlarmRequest(ALARM_HOME_REQUEST, pw);
            });

            armAwayBtn.setOnClickListener(view -> {
                String pw = editTextPW.getText().toString();
                pw = TextUtils.isEmpty(pw) ? "" : pw;
                editTextPW.setText("");
                sendAlarmRequest(ALARM_AWAY_REQUEST, pw);
            });
        } else {
            Button btn = findViewById(R.id.disarmBtn);
            btn.setOnClickListener(view -> {
                String pw = editTextPW.getText().toString();
                pw = TextUtils.isEmpty(pw) ? "" : pw;
                editTextPW.setText("");
                sendAlarmRequest(DISARM_REQUEST, pw);
            });
        }
    }

    /**
     * Wraps the service name and code in an AlarmRequest for the current entity id and sends it
     * without waiting for a result.
     */
    private void sendAlarmRequest(String req, String pw) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "sendAlarmRequest: function = " + req);
        }
        mClient.send(new AlarmRequest(req, mEntity.id, pw), null);
    }

    /**
     * Nothing to do; the dialog reacts only to updates for its own entity.
     */
    @Override
    public void onEntitiesAvailable(Map<String, Entity> entityMap) {

    }

    /**
     * Called by the client for entity changes. It ignores nulls and other ids, replaces mEntity,
     * then rebinds the panels. Alarm and media panels are rebound in place, while the generic
     * panel is cleared and rebuilt because its rows depend on the current attribute set.
     */
    @Override
    public void onEntityUpdated(Entity entity) {
        if (entity == null) {
            android.util.Log.e(TAG, "onEntityUpdated:  null entity");
            return;
        }

        if (!mEntity.id.equals(entity.id)) {
            android.util.Log.e(TAG, "onEntityUpdated: not our entity ");
            return;
        }

        // update our current entity
        mEntity = entity;

        LinearLayout infoLayout = findViewById(R.id.infoLayout);

        if (mEntity.isAlarmPanel()) {
            initAlarmPanel(false);
        } else if (mEntity.isMediaPlayer()) {
            initMediaPlayer(false);
        } else {
            // Cleared first; otherwise the rebuilt rows would be appended after the old ones.
            infoLayout.removeAllViews();
            initExtendedOptions();
        }

        TextView textView = findViewById(R.id.statusView);
        // Set as plain text here, without the link spans the constructor adds.
        textView.setText(Utils.getEntityFormattedState(mEntity, mContext));

        textView = findViewById(R.id.entityLastSaw);
        textView.setVisibility(View.GONE);

        String when;
        try {
            when = Utils.formatTimestamp(mContext, mEntity.last_changed);
            if (!TextUtils.isEmpty(when)) {
                textView.setText(when);
                textView.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            Log.e(TAG, "exception = " + ex.toString());
        }

        // Only the checked state is refreshed. Whether the switch is visible was decided in the
        // constructor and is not changed here.
        boolean enabled = mEntity.getCurrentState().equals(HassUtils.getOnState(mEntity, true))
                || mEntity.getCurrentState().equals(HassUtils.getOnState(mEntity, false));

        if (enabled) {
            Switch stateSwitch = findViewById(R.id.state_switch);
            stateSwitch.setChecked(mEntity.getCurrentState().equals(HassUtils.getOnState(mEntity, true)));
        }

        // Reloads the icon, which also reapplies the on/off tint.
        updateEntityImage();
    }

    @Override
    public void onServiceConnected() {

    }

    @Override
    public void onWebsocketConnected() {

    }

    @Override
    public void onWebsocketDisconnected() {

    }

    /**
     * Closes the dialog, which also unregisters the listener.
     */
    @Override
    public void onSwitchServerEvent() {
        dismiss();
    }

    @Override
    public void onLovelaceConfigurationChanged() {

    }

    /**
     * Returns false for any exact match in mRejectedInfoItems; for example "battery_level" is
     * rejected while "battery" is allowed.
     */
    private boolean isExtendedInfoAllowed(String item) {
        for (String s : mRejectedInfoItems) {
            if (s.equals(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Lists each non-rejected attribute as a name/value row in infoLayout, with vacuum controls
     * first and date-time, automation or light controls after the rows. If the attributes cannot
     * be converted to JSON or have no keys, infoLayout is hidden and no special controls are
     * added.
     */
    private void initExtendedOptions() {

        JSONObject status = null;
        Iterator<String> keysIterator = null;

        LinearLayout layout = findViewById(R.id.infoLayout);

        try {
            status = mEntity.attributes.toStockJson();
            keysIterator = status.keys();
        } catch (Exception ex) {
            Log.e(TAG, "initExtendedOptions: exception = " + ex.toString());
        }

        if (keysIterator != null && keysIterator.hasNext()) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (mEntity.isVacuum()) {
                View vacuumLayout = initVacuumControl(inflater);
                layout.addView(vacuumLayout);
            }

            String key;
            // Each key is handled in its own try, so a bad value drops only that row.
            while (keysIterator != null && keysIterator.hasNext()) {
                try {
                    key = keysIterator.next();

                    if (isExtendedInfoAllowed(key)) {
                        View infoLayout = null;

                        // speed_list becomes a spinner row instead of the raw list text.
                        if ("speed_list".equals(key)) {
                            infoLayout = initSpeedSelection(inflater, mEntity);
                        } else {
                            infoLayout = inflater.inflate(R.layout.layout_entity_info_item, null);
                            TextView tv = infoLayout.findViewById(R.id.viewValue);
                            // String.valueOf of the JSON value, so arrays and objects show as
                            // their JSON text.
                            String value = String.valueOf(status.get(key));
                            setItemDescription(key, value, tv);
                        }

                        if (infoLayout != null) {
                            TextView tv2 = infoLayout.findViewById(R.id.viewName);

                            // Turns the key into a label, for example "next_rising" becomes "Next
                            // rising". Only the first character is uppercased.
                            key = key.replace('_', ' ');
                            key = Character.toUpperCase(key.charAt(0)) + key.substring(1);

                            tv2.setText(key);

                            layout.addView(infoLayout);
                        } else {
                            Log.e(TAG, "onCreate: null view");
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "onCreate: exception = " + ex.toString());
                }
            }

            // check for special features (input dtt, light, etc)
            if (mEntity.isInputDateTime()) {
                // These flags decide which picker buttons appear. With both false, no date-time
                // controls are added.
                boolean hasTime = mEntity.attributes.getBool("has_time");
                boolean hasDate = mEntity.attributes.getBool("has_date");

                if (hasTime || hasDate) {
                    View infoLayout = initInputDateTime(inflater, hasTime, hasDate);

                    layout.addView(infoLayout);
                }
            } else if (mEntity.isAutomation()) {
                View infoLayout = inflater.inflate(R.layout.layout_entity_info_automation, null);
                Button btn = infoLayout.findViewById(R.id.triggerBtn);
                // Each tap sends the automation trigger service for this entity.
                btn.setOnClickListener(view -> mClient.send(new ServiceRequest("automation", "trigger", mEntity.id), null));
                layout.addView(infoLayout);
            } else if (mEntity.isLight()) {
                initLightPanel();
            }
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Adds one combined light control row to infoLayout, but only when at least one of brightness,
     * colour or effects applies. Returns early if the entity has no attributes.
     */
    private void initLightPanel() {
        if (mEntity.attributes == null) {
            return;
        }

        LinearLayout layout = findViewById(R.id.infoLayout);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View infoLayout = null;

        int supportedFeatures = mEntity.attributes.getInt("supported_features");
        // Bits tested here: 0x0001 enables the brightness slider, 0x0010 the colour picker and
        // 0x0002 the colour-temperature slider. For example, features 0x13 turn on all three.
        boolean handleBrightness = (supportedFeatures & 0x0001) == 0x0001;
        boolean handleRGB = (supportedFeatures & 0x0010) == 0x0010;
        boolean handleColorTemp = (supportedFeatures & 0x0002) == 0x0002;

        boolean handleEffects = mEntity.attributes.has("effect_list");

        // Colour temperature alone does not add the panel: with only bit 0x0002 set and no
        // effect_list, nothing is added.
        if (handleBrightness || handleRGB || handleEffects) {
            infoLayout = initBrightnessControl(inflater, mEntity, handleBrightness, handleRGB, handleEffects, handleColorTemp);
            layout.addView(infoLayout);
        }
    }

    /**
     * Writes an attribute value into textView. Sun-event keys are reformatted with
     * formatTimestamp2 and last_triggered with Utils.formatTimestamp, with an empty result
     * replaced by the unknown text; any other key is shown as is.
     */
    private void setItemDescription(String key, String originalValue, TextView textView) {
        String value;
        if (NEXT_MIDNIGHT.equals(key)
                || NEXT_DAWN.equals(key)
                || NEXT_SETTING.equals(key)
                || NEXT_NOON.equals(key)
                || NEXT_DUSK.equals(key)
                || NEXT_RISING.equals(key)) {

            value = formatTimestamp2(originalValue);
            if (TextUtils.isEmpty(value)) {
                value = mContext.getResources().getString(R.string.unknown_text);
            }

            textView.setText(value);

        } else if (LAST_TRIGGERED.equals(key)) {
            value = Utils.formatTimestamp(mContext, originalValue);
            if (TextUtils.isEmpty(value)) {
                value = mContext.getResources().getString(R.string.unknown_text);
            }

            textView.setText(value);
        } else {
            textView.setText(originalValue);
        }
    }

    /**
     * Builds the HH:MM:00 string for set_datetime, for example (7, 5) gives "07:05:00". Passing -1
     * for both uses the entity's stored hour and minute, or returns "" when the entity has no
     * time, which SetInputDateTimeRequest then leaves out.
     */
    private String getInputTime(int h, int m) {
        if (h == -1 && m == -1) {
            if (mEntity.attributes.getBool("has_time")) {
                h = mEntity.attributes.getInt("hour");
                m = mEntity.attributes.getInt("minute");
            } else {
                return "";
            }
        }

        String result = (h < 10) ? "0" : "";
        result += h + ":";
        result += (m < 10) ? "0" : "";
        result += m + ":";

        result += "00";

        return result;
    }

    /**
     * Builds the year-month-day string with month and day padded to two digits; for example y, 3,
     * 9 gives y followed by "-03-09". The month is one-based here. All three -1 means use the
     * stored date, or "" when the entity has no date.
     */
    private String getInputDate(int y, int m, int d) {
        if (y == -1 && m == -1 && d == -1) {
            if (mEntity.attributes.getBool("has_date")) {
                y = mEntity.attributes.getInt("year");
                m = mEntity.attributes.getInt("month");
                d = mEntity.attributes.getInt("day");
            } else {
                return "";
            }
        }
        String result = y + "-";
        result += (m < 10) ? "0" : "";
        result += m + "-";
        result += (d < 10) ? "0" : "";
        result += d;

        return result;
    }

    /**
     * Inflates the vacuum panel with battery text, a fan speed spinner and six command buttons. It
     * is returned for initExtendedOptions to add before the attribute rows.
     */
    private View initVacuumControl(LayoutInflater inflater) {
        View layout = inflater.inflate(R.layout.layout_entity_info_vacuum, null);
        TextView tv = layout.findViewById(R.id.batteryTextView);

        if (mEntity.attributes.has("battery_level")) {
            // A Double level shows with its decimals, for example "87.5 %", and anything else is
            // read as an int.
            if (mEntity.attributes.get("battery_level") instanceof Double) {
                tv.setText(mEntity.attributes.getDouble("battery_level") + " " + PERCENT);
            } else {
                tv.setText(mEntity.attributes.getInt("battery_level") + " " + PERCENT);
            }
        }

        NiceSpinner mSpinner = layout.findViewById(R.id.operationSpinner);
        if (mEntity.attributes.has("fan_speed_list")) {
            List<String> speeds = mEntity.attributes.getList("fan_speed_list", String.class);

            if (speeds != null) {
                ArrayAdapter dataAdapter = new ArrayAdapter<>(mContext,
                        R.layout.support_simple_spinner_dropdown_item, speeds.toArray());

                mSpinner.setOnSpinnerItemSelectedListener(null);
                mSpinner.setAdapter(dataAdapter);

                String currentSpeed = "";
                try {
                    if (mEntity.attributes.has("fan_speed")) {
                        currentSpeed = mEntity.attributes.getString("fan_speed");
                        // indexOf gives -1 when the current speed is not in the list.
                        int idx = speeds.indexOf(currentSpeed);
                        mSpinner.setSelectedIndex(idx);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "initVacuumControl: exception = " + ex.toString());
                }

                // Sends the speed name at the chosen position from the captured list.
                mSpinner.setOnSpinnerItemSelectedListener((parent, view, position, id) -> mClient.send(new VacuumFanSpeedRequest(mEntity.id, speeds.get(position)), null));
            }
        } else {
            mSpinner.setVisibility(View.GONE);
        }

        // Each button sends its command string as the vacuum service name through
        // VacuumControlRequest.
        ImageButton btn = layout.findViewById(R.id.vacuum_start);
        btn.setOnClickListener(view -> mClient.send(new VacuumControlRequest(mEntity, "start"), null));
        btn = layout.findViewById(R.id.vacuum_pause);
        btn.setOnClickListener(view -> mClient.send(new VacuumControlRequest(mEntity, "pause"), null));
        btn = layout.findViewById(R.id.vacuum_stop);
        btn.setOnClickListener(view -> mClient.send(new VacuumControlRequest(mEntity, "stop"), null));
        btn = layout.findViewById(R.id.vacuum_clean);
        btn.setOnClickListener(view -> mClient.send(new VacuumControlRequest(mEntity, "clean_spot"), null));
        btn = layout.findViewById(R.id.vacuum_location);
        btn.setOnClickListener(view -> mClient.send(new VacuumControlRequest(mEntity, "locate"), null));
        btn = layout.findViewById(R.id.vacuum_home);
        btn.setOnClickListener(view -> mClient.send(new VacuumControlRequest(mEntity, "return_to_base"), null));

        return layout;
    }

    /**
     * Inflates the date and time buttons, hiding whichever the entity lacks. A date pick keeps the
     * stored time and a time pick keeps the stored date, so each request carries both parts when
     * the entity has them.
     */
    private View initInputDateTime(LayoutInflater inflater, boolean hasTime, boolean hasDate) {
        View layout = inflater.inflate(R.layout.layout_entity_info_time_input, null);
        Button btn = layout.findViewById(R.id.chooseDateBtn);

        if (hasDate) {
            // Each tap creates a new picker seeded with the year, month and day stored on the
            // entity at that moment.
            btn.setOnClickListener(view -> {
                // the picker uses zero-based months, the entity one-based
                DatePickerDialog datePickerDialog = new DatePickerDialog(mContext,
                        (datePicker, year, month, day) -> mClient.send(
                                new SetInputDateTimeRequest(mEntity, getInputTime(-1, -1),
                                        getInputDate(year, month + 1, day)), null),
                        mEntity.attributes.getInt("year"), mEntity.attributes.getInt("month") - 1, mEntity.attributes.getInt("day"));
                datePickerDialog.show();
            });
        } else {
            btn.setVisibility(View.GONE);
        }

        btn = layout.findViewById(R.id.chooseTimeBtn);
        if (hasTime) {
            // Opens a 24-hour picker seeded with the stored hour and minute. The chosen time is
            // sent together with the stored date, which is "" and left out when the entity has no
            // date.
            btn.setOnClickListener(view -> {
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(mContext, (timePicker, selectedHour, selectedMinute)
                        -> mClient.send(new SetInputDateTimeRequest(mEntity,
                        getInputTime(selectedHour, selectedMinute), getInputDate(-1, -1, -1)), null),
                        mEntity.attributes.getInt("hour"),
                        mEntity.attributes.getInt("minute"),
                        true);
                mTimePicker.show();
            });
        } else {
            btn.setVisibility(View.GONE);
        }


        return layout;
    }

    /**
     * Inflates one layout holding colour temperature, effects, brightness and colour sections, and
     * hides each section whose flag is false. The brightness and colour requests use the captured
     * entity e.
     */
    private View initBrightnessControl(LayoutInflater inflater, final Entity e, boolean handleBrightness,
                                       boolean handleRGB, boolean handleEffects, boolean handleColorTemp) {
        View layout = inflater.inflate(R.layout.layout_entity_info_brightness, null);
        RelativeLayout brightnessLayout = layout.findViewById(R.id.layout_brightness);
        RelativeLayout rgbLayout = layout.findViewById(R.id.rgb_layout);
        LinearLayout effectsLayout = layout.findViewById(R.id.effects_layout);
        RelativeLayout colorTempLayout = layout.findViewById(R.id.layout_color_temp);

        if (handleColorTemp) {
            // The slider runs from 0 to max minus min and is offset by min_mireds. With min 153,
            // max 500 and color_temp 300, the max is 347 and the progress 147; on release a
            // progress p is sent as p + 153.
            int min_mireds = 0;
            SeekBar seekBar = layout.findViewById(R.id.color_temp_slider);
            try {
                min_mireds = mEntity.attributes.getInt("min_mireds");
                seekBar.setMax(mEntity.attributes.getInt("max_mireds") - min_mireds);
                seekBar.setProgress(mEntity.attributes.getInt("color_temp") - min_mireds);
            } catch (Exception ex) {
                Log.e(TAG, "initBrightnessControl: exception = " + ex.toString());
            }

            // Effectively final copy so the touch lambda can capture the offset. It stays 0 if
            // reading the attributes failed.
            int finalMin_mireds = min_mireds;
            seekBar.setOnTouchListener((view, motionEvent) -> {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    mClient.send(new ColorTempRequest(mEntity.id, seekBar.getProgress() + finalMin_mireds), null);
                    return true;
                }
                return false;
            });
        } else {
            colorTempLayout.setVisibility(View.GONE);
        }

        if (handleEffects) {
            List<String> effects;
            // No current effect is preselected. Choosing one sends light.turn_on with that effect
            // name.
            effects = mEntity.attributes.getList("effect_list", String.class);

            if (effects != null) {
                ArrayAdapter dataAdapter = new ArrayAdapter<>(mContext,
                        R.layout.support_simple_spinner_dropdown_item, effects.toArray());

                NiceSpinner mSpinner = layout.findViewById(R.id.effects_spinner);
                mSpinner.setOnSpinnerItemSelectedListener(null);
                mSpinner.setAdapter(dataAdapter);
                mSpinner.setOnSpinnerItemSelectedListener((parent, view, position, id)
                        -> mClient.send(new LightEffectRequest(mEntity.id, effects.get(position)), null));
            } else {
                Log.e(TAG, "initBrightnessControl: failed to retrieve effects list");
            } // effects != null
        } else {
            effectsLayout.setVisibility(View.GONE);
        }

        if (handleBrightness) {
            SeekBar seekBar = layout.findViewById(R.id.brightness_slider);
            try {
                // Defaults to 0 when brightness is absent. The cast to Number accepts either
                // integer or decimal values.
                seekBar.setProgress(((Number) e.attributes.get("brightness", Integer.valueOf(0))).intValue());
            } catch (Exception ex) {
                Log.e(TAG, "initBrightnessControl: exception = " + ex.toString());
            }

            // Sends the progress through ToggleRequest when the finger lifts. Unlike the colour
            // temperature slider it always returns false, so the SeekBar also handles the up
            // event.
            seekBar.setOnTouchListener((view, motionEvent) -> {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    mClient.send(new ToggleRequest(e, seekBar.getProgress()), null);
                }
                return false;
            });
        } else {
            brightnessLayout.setVisibility(View.GONE);
        }

        if (handleRGB) {
            Button btn = layout.findViewById(R.id.chooseRGBBtn);

            // Opens a circular colour wheel. Both live selection and the OK button send the colour
            // split into channels; for example 0xFF8040 sends r 255, g 128, b 64. Cancel sends
            // nothing, but colours sent while picking stay applied.
            btn.setOnClickListener(view -> ColorPickerDialogBuilder
                    .with(getContext())
                    .setTitle(mContext.getString(R.string.rgb_color_text))
                    .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                    .density(12)
                    .setOnColorSelectedListener(selectedColor -> {
                        int r = Color.red(selectedColor);
                        int g = Color.green(selectedColor);
                        int b = Color.blue(selectedColor);
                        mClient.send(new ToggleRequest(e, r, g, b), null);
                    })
                    .setPositiveButton(mContext.getString(R.string.ok_text), (dialog, selectedColor, allColors) -> {
                        int r = Color.red(selectedColor);
                        int g = Color.green(selectedColor);
                        int b = Color.blue(selectedColor);
                        mClient.send(new ToggleRequest(e, r, g, b), null);
                    })
                    .setNegativeButton(mContext.getString(R.string.cancel_text), (dialog, which) -> { })
                    .build()
                    .show());
        } else {
            rgbLayout.setVisibility(View.GONE);
        }
        return layout;
    }

    /**
     * Builds a spinner row from speed_list, preselecting the current speed when present. A
     * selection sends the adapter's item at that position through FanSpeedRequest.
     */
    private View initSpeedSelection(LayoutInflater inflater, final Entity e) {
        View infoLayout = inflater.inflate(R.layout.layout_entity_info_item_selection, null);
        NiceSpinner mSpinner = infoLayout.findViewById(R.id.operationSpinner);

        List<String> speedList = e.attributes.getList("speed_list", String.class);

        if (speedList != null) {
            ArrayAdapter dataAdapter = new ArrayAdapter<>(mSpinner.getContext(),
                    R.layout.support_simple_spinner_dropdown_item, speedList.toArray());

            mSpinner.setOnSpinnerItemSelectedListener(null);
            mSpinner.setAdapter(dataAdapter);
            if (e.attributes.has("speed")) {
                int idx = speedList.indexOf(e.attributes.getString("speed"));
                mSpinner.setSelectedIndex(idx);
            }

            mSpinner.setOnSpinnerItemSelectedListener((parent, view, position, id)
                    -> mClient.send(new FanSpeedRequest(e, (String) parent.getItemAtPosition(position)), null));
        } else {
            Log.e(TAG, "initSpeedSelection: null options??");
        }

        return infoLayout;
    }

    /**
     * The history callback's array is posted to the main looper because processChartArray touches
     * views, which Android allows only on the UI thread.
     */
    private void retrieveEntityHistory() {
        com.zenmedor.arielacore.common.Utils.retrieveEntityHistory(mContext, mEntity,
                array -> new Handler(Looper.getMainLooper()).post(() -> processChartArray(array)));
    }

    /**
     * Turns a history timestamp with fractional seconds and a zone into an HH:mm a axis label.
     * Empty input or a parse failure gives "", which leaves that label blank.
     */
    private String formatChartTimestamp(String jsonTimestamp) {
        if (TextUtils.isEmpty(jsonTimestamp)) {
            return "";
        }

        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZZZZ").parse(jsonTimestamp);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            SimpleDateFormat format = new SimpleDateFormat("HH:mm a");
            return format.format(calendar.getTime());
        } catch (Exception ex) {
            Log.e(TAG, "formatChartTimestamp: exception = " + ex.toString());
            return "";
        }
    }

    /**
     * Converts history objects into chart points. Each object whose state parses as a float
     * becomes Entry(x = running count, y = value), and its last_changed is stored at the same
     * index for the X labels. Non-numeric states are dropped without logging and do not advance
     * the count, so X positions stay contiguous.
     */
    private void processChartArray(JSONArray array) {

        if (array == null) {
            Log.e(TAG, "processChartArray: null array");
            return;
        }

        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "processChartArray: array = " + array.toString());
        }

        int items = array.length();
        // An empty history leaves the chart layout hidden.
        if (items <= 0) {
            Log.e(TAG, "processChartArray: empty array");
            return;
        }
        Log.e(TAG, "processChartArray: size = " + items);
        JSONObject jsonObject;
        List<Entry> coordinates = new ArrayList<>();
        List<String> timestamps = new ArrayList<>();

        int cnt = 0;
        for (int i = 0; i < items; i++) {
            try {
                jsonObject = array.getJSONObject(i);
                try {
                    coordinates.add(new Entry(cnt, Float.valueOf(jsonObject.getString("state"))));
                    timestamps.add(jsonObject.getString("last_changed"));
                    cnt++;
                } catch (Exception nfe) {
                    // drop
                }
            } catch (Exception ex) {
                Log.e(TAG, "processChartArray: exception = " + ex.toString());
            }
        }

        // The added copy reuses the same Entry, so its x equals the last index rather than the
        // next one. For example, points at x 0, 1 and 2 become 0, 1, 2, 2 with four timestamps.
        if (!coordinates.isEmpty()) {   // duplicate the last one
            coordinates.add(coordinates.get(coordinates.size()-1));
            timestamps.add(timestamps.get(timestamps.size()-1));
        }

        LineChart mLineChart = findViewById(R.id.chart1);
        LineDataSet lineDataSet = new LineDataSet(coordinates, "");
        lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        lineDataSet.setColor(Utils.getThemeColor(mContext, R.attr.sensor_tint_off));
        lineDataSet.setDrawCircles(false);
        lineDataSet.setLineWidth(2f);
        lineDataSet.setCircleRadius(3f);
        lineDataSet.setFillAlpha(100);
        lineDataSet.setDrawFilled(true);
        lineDataSet.setFillColor(Color.WHITE);
        lineDataSet.setDrawCircleHole(false);
        lineDataSet.setDrawValues(false);
        lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        // The fill area extends down to the left axis minimum rather than to zero.
        lineDataSet.setFillFormatter((dataSet, dataProvider) -> mLineChart.getAxisLeft().getAxisMinimum());
        // Replaces the white fill set above with the theme's off tint.
        lineDataSet.setFillColor(Utils.getThemeColor(mContext, R.attr.sensor_tint_off));

        List<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(lineDataSet);

        LineData lineData = new LineData(dataSets);

        XAxis axis = mLineChart.getXAxis();
        axis.setLabelCount(3);
        // An X value is rounded to a timestamp index, for example 1.4 uses index 1. Values outside
        // the list give a blank label.
        axis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                int i = Math.round(value);
                return i >= 0 && i < timestamps.size() ? formatChartTimestamp(timestamps.get(i)) : "";
            }
        });
        axis.setTextColor(Utils.getThemeColor(mContext, R.attr.sensor_tint_off));

        // When the entity has no unit, the stored temperature unit setting is used, with "°C" as
        // its default.
        String uom = mEntity.attributes.getString("unit_of_measurement");
        if (TextUtils.isEmpty(uom)) {
            uom = com.zenmedor.ariela.common.Utils.getSharedStringValue(mContext, "SETTING_KEY_UNIT_TEMPERATURE", "\u00B0C");
        } else {
            uom = mEntity.attributes.getString("unit_of_measurement");
        }
        mLineChart.getAxisRight().setEnabled(false);
        final String uomFinal = uom;
        YAxis yAxis = mLineChart.getAxisLeft();
        // Y labels use one decimal with a dot separator and the unit appended with no space, for
        // example 21.5°C.
        yAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.format(Locale.US, "%.1f", value) + uomFinal;
            }
        });
        yAxis.setTextColor(Utils.getThemeColor(mContext, R.attr.sensor_tint_off));
        mLineChart.setData(lineData);
        mLineChart.getLegend().setEnabled(false);   // hide Legend
        mLineChart.getDescription().setEnabled(false);  // hide the description

        // The chart container is made visible only after the data has been set.
        RelativeLayout graphLayout = findViewById(R.id.chartLayout);
        graphLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Applies the default icon to the current entity and asks ImageUtils for its drawable. When
     * one arrives, the logo is shown and tinted; a null image leaves it unchanged, and exceptions
     * are only logged.
     */
    private void updateEntityImage() {
        try {
            HassUtils.applyDefaultIcon(mEntity);
            ImageUtils.getInstance(getContext()).getEntityDrawable(getContext(), mEntity,
                    img -> {
                        if (img != null) {
                            mImageLogo.setImageDrawable(img);
                            mImageLogo.setVisibility(View.VISIBLE);
                            updateColor();
                        } else {
                            Log.e(TAG, "failed to retrieve entity image");
                        }
                    });
        } catch (Exception ex) {
            Log.e(TAG, "failed to retrieve image. Ex = " + ex.toString());
        }
    }

    /**
     * tts request whose service name is chosen by the caller, so the media player panel can retry
     * with a second service. The text goes in the message field.
     */
    class TTSGoogleRequest extends ServiceRequest {

        TTSGoogleRequest(String entityId, String text, String serviceName) {
            super("tts", serviceName, entityId);

            data.put("message", text);
        }
    }

    /**
     * Always sends the code field, as an empty string when no password was typed.
     */
    private class AlarmRequest extends ServiceRequest {
        AlarmRequest(String function, String entityId, String code) {
            super("alarm_control_panel", function, entityId);

            data.put("code", code);
        }
    }

    private class PlayerSoundModeRequest extends ServiceRequest {
        PlayerSoundModeRequest(String entityId, String soundMode) {
            super("media_player", "select_sound_mode", entityId);

            data.put("sound_mode", soundMode);
        }
    }

    private class PlayerSourceRequest extends ServiceRequest {
        PlayerSourceRequest(String entityId, String source) {
            super("media_player", "select_source", entityId);

            data.put("source", source);
        }
    }

    /**
     * The volume is a 0 to 1 ratio, matching the slider progress divided by 100.
     */
    private class PlayerVolumeRequest extends ServiceRequest {
        PlayerVolumeRequest(String entityId, float volume) {
            super("media_player", "volume_set", entityId);

            data.put("volume_level", volume);
        }
    }

    /**
     * Sends the requested mute flag under is_volume_muted.
     */
    private class PlayerMuteRequest extends ServiceRequest {
        PlayerMuteRequest(String entityId, boolean mute) {
            super("media_player", "volume_mute", entityId);

            data.put("is_volume_muted", mute);
        }
    }

    /**
     * light.turn_on carrying only the chosen effect name.
     */
    private class LightEffectRequest extends ServiceRequest {
        LightEffectRequest(String entityId, String effect) {
            super("light", "turn_on", entityId);

            data.put("effect", effect);
        }
    }

    /**
     * light.turn_on carrying only the colour temperature in mireds, already offset by min_mireds.
     */
    private class ColorTempRequest extends ServiceRequest {
        ColorTempRequest(String entityId, int t) {
            super("light", "turn_on", entityId);

            data.put("color_temp", t);
        }
    }

    private class VacuumFanSpeedRequest extends ServiceRequest {
        VacuumFanSpeedRequest(String entityId, String speed) {
            super("vacuum", "set_fan_speed", entityId);

            data.put("fan_speed", speed);
        }
    }

    /**
     * Sends only the entity id, with no extra data.
     */
    private class VacuumControlRequest extends ServiceRequest {
        /**
         * The command string is used directly as the vacuum service name, for example
         * "return_to_base".
         */
        VacuumControlRequest(Entity entity, String command) {
            super("vacuum", command, entity.id);
        }
    }
    /**
     * Uses the entity's own domain. Empty time or date parts are left out, so an entity with only
     * a date sends just the date.
     */
    private class SetInputDateTimeRequest extends ServiceRequest {
        SetInputDateTimeRequest(Entity entity, String time, String date) {
            super(entity.getDomain(), "set_datetime", entity.id);

            if (!TextUtils.isEmpty(time)) {
                data.put("time", time);
            }

            if (!TextUtils.isEmpty(date)) {
                data.put("date", date);
            }
        }
    }

    /**
     * set_speed in the entity's own domain with the chosen speed name.
     */
    private class FanSpeedRequest extends ServiceRequest {
        FanSpeedRequest(Entity entity, String speed) {
            super(entity.getDomain(), "set_speed", entity.id);

            data.put("speed", speed);
        }
    }
}
