/*
 * Receives boot, package-replaced, location, NFC and widget-item broadcasts and routes each one to
 * an activity, ArielaService, ArielaJobIntentService or a direct REST call. Widget items with a
 * climate id open the climate options screen. Other items either go to the job intent service or
 * are sent by handleItem as a POST to the server's services API, whose JSON reply updates the
 * widgets. Location intents can be posted as a mobile-app location, queued for the state machine,
 * or both, depending on two separate settings.
 */
package com.zenmedor.ariela.service.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.ason.Ason;
import com.google.android.gms.location.LocationResult;
import com.zenmedor.ariela.ArielaSplashActivity;
import com.zenmedor.ariela.DashboardActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.ClimateOptionsActivity;
import com.zenmedor.ariela.service.ArielaJobIntentService;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.common.ApiHTTPClient;
import com.zenmedor.arielacore.service.ArielaService;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = Utils.makeTAG(BootReceiver.class);

    /**
     * Local codes for the kind of call handleItem makes; they only choose the URL suffix.
     */
    private static final int SCENE_SERVICE = 0;
    private static final int SCRIPT_SERVICE = 1;
    private static final int AUTOMATION_SERVICE = 2;
    private static final int SWITCH_SERVICE = 3;
    private static final int COVER_SERVICE = 4;

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null) {
            Log.e(TAG, "onReceive: null intent");
            return;
        }

        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "onReceive: action = " + intent.getAction());
        }

        if (intent.hasExtra("extra_item_id")) {
            String itemId = intent.getStringExtra("extra_item_id");
            // Climate ids never reach the REST path, matching the same check in
            // ArielaJobIntentService.enqueueWork.
            if (!TextUtils.isEmpty(itemId) && itemId.contains("climate.")) {
                Intent climateIntent = new Intent(context, ClimateOptionsActivity.class);
                climateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                climateIntent.putExtra("extra_climate_item", itemId);
                climateIntent.putExtra("extra_climate_name", itemId);
                context.startActivity(climateIntent);
                return;
            }
            // A direct REST call is made only when the service is not running and the API
            // component flag is set (never for the periodic alarm, whose update and re-arming need the
            // state machine); otherwise the job service's state machine or the running
            // service handles the item.
            if (com.zenmedor.arielacore.common.Utils.isArielaServiceRunning(context, ArielaService.class) ||
                    !Utils.getSharedBooleanValue(context, "SETTING_KEY_HAS_API_COMPONENT", false) ||
                    "zone.devicetracking".equals(itemId)) {
                // in the case the service is running or no api component, forward the work to the job intent service
                ArielaJobIntentService.enqueueWork(context, intent);
            } else {
                try {
                    // Any exception thrown here, including a JSONException from building the body,
                    // is shown to the user as a short toast.
                    handleItem(context, intent.getStringExtra("extra_item_id"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            }
            // Item intents return here whatever route they took, so they never reach the action
            // checks below.
            return;
        }

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // reschedule the work on boot

            if (Utils.getSharedBooleanValue(context, "settings_start_boot", false)) {
                String startupMode = Utils.getSharedStringValue(context,
                        "setting_startup_boot_mode", "0");

                // Mode "0", which is also the default, starts ArielaService; any other stored
                // value opens the splash activity instead.
                if (startupMode.equals("0")) {
                    // start Ariela service in a foreground mode
                    Intent serviceIntent = new Intent(context, ArielaService.class);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // From Android O a service started from the background must go through
                    // startForegroundService and then move to the foreground promptly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(serviceIntent);
                    } else {
                        context.startService(serviceIntent);
                    }
                } else {
                    // start the ariela splash UI activity
                    Intent splashIntent = new Intent(context, ArielaSplashActivity.class);
                    splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(splashIntent);
                }
            }

            // Queued whether or not the boot-start setting is on, so server updates are always
            // rescheduled after a reboot.
            ArielaJobIntentService.enqueueWork(context, intent);
            return;
        }

        if ("com.zenmedor.arielacore.location.update".equals(intent.getAction())) {

            // The two tracker settings are independent: with both on, one fix is posted directly
            // and also queued; with neither on, the broadcast does nothing.
            if (Utils.getSharedBooleanValue(context, "setting_device_tracker_mobile_app", false)) {
                updateLocation(context, intent);
            }

            if (Utils.getSharedBooleanValue(context, "setting_device_tracker_see", false)) {
                ArielaJobIntentService.enqueueWork(context, intent);
            }

        } else if ("com.zenmedor.arielacore.nfc.tagread".equals(intent.getAction())) {
            ArielaJobIntentService.enqueueWork(context, intent);
        } else if ("android.intent.action.MY_PACKAGE_REPLACED".equals(intent.getAction())) {
            // check if the user enabled the restart on update, otherwise ignore the update
            if (!Utils.getSharedBooleanValue(context, "settings_start_update", false)) {
                return;
            }
            // just to open ariela

            Intent dashboardIntent = new Intent(context, DashboardActivity.class);
            dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dashboardIntent);
        }
    }

    /**
     * Takes the last fix from the LocationResult and passes latitude, longitude, accuracy
     * truncated to whole metres (12.7 becomes 12) and the battery level to the mobile-app location
     * update; a missing result or location is only logged.
     */
    private void updateLocation(Context context, Intent intent) {
        if (LocationResult.hasResult(intent)) {
            LocationResult result = LocationResult.extractResult(intent);
            if (result == null) {
                Log.e(TAG, "updateFromIntent: failed to extract result from intent");
                return;
            }

            Location location = result.getLastLocation();
            if (location != null) {
                double lat = location.getLatitude(), lon = location.getLongitude();
                double accuracy = location.getAccuracy();

                if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                    Log.d(TAG, "updateFromIntent: sending new GPS coordinates");
                }

                if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                    Log.d(TAG, "updateFromIntent : lat = " + lat + " lon = " + lon);
                }

                // Update the GPS coordinates
                Utils.updateMobileAppLocation(context, lat, lon, (int) accuracy,
                        Utils.getDeviceBattery(context));
            } else {
                Log.e(TAG, "updateFromIntent: null location");
            }
        } else {
            Log.e(TAG, "updateFromIntent: no location in the intent");
        }
    }

    /**
     * Maps the id's domain to a service call: "light.kitchen" splits to "light", picks
     * SWITCH_SERVICE and posts {"entity_id":"light.kitchen"} to the server URL plus
     * "/api/services/light/toggle"; "scene.x" gives scene/turn_on and "automation.x" gives
     * automation/trigger. An empty server URL stops it before anything is sent.
     */
    private void handleItem(Context context, String itemId) throws JSONException {
        String baseURL = Utils.getServerURL(context);
        if (TextUtils.isEmpty(baseURL)) {
            Log.e(TAG, "handleItem: null or empty URL");
            return;
        }

        String[] entityArgs = itemId.split("\\.");
        String entity = entityArgs[0];
        // Stays -1 for any domain not listed, and then the second switch appends no path.
        int service = -1;

        switch (entity) {
            case "switch":
            case "light":
            case "fan":
            case "input_boolean":
                service = SWITCH_SERVICE;
                break;
            case "script":
                service = SCRIPT_SERVICE;
                break;
            case "automation":
                service = AUTOMATION_SERVICE;
                break;
            case "cover":
                service = COVER_SERVICE;
                break;
            case "scene":
                service = SCENE_SERVICE;
                break;
        }

        switch (service) {
            case SWITCH_SERVICE:
            case COVER_SERVICE:
                baseURL += "/api/services/" + entity + "/toggle";
                break;
            case SCRIPT_SERVICE:
            case SCENE_SERVICE:
                baseURL += "/api/services/" + entity + "/turn_on";
                break;
            case AUTOMATION_SERVICE:
                baseURL += "/api/services/" + entity + "/trigger";
                break;
        }

        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "handleItem: url = " + baseURL + " itemId = " + itemId);
        }

        // prepare the data body

        JSONObject data = new JSONObject();

        data.put("entity_id", itemId);

        OkHttpClient client = ApiHTTPClient.getHTTPClient(context);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data.toString());

        Request.Builder requestBuilder = new Request.Builder().url(baseURL).post(body);

        // The stored key goes out as a bearer token when token access is enabled, otherwise as the
        // x-ha-access header value.
        String key = Utils.getSharedStringValue(context, "ha_server_password_key", "");
        if (!Utils.getSharedBooleanValue(context, "has_server_token_access", false)) {
            requestBuilder.addHeader("x-ha-access", key);
        } else {
            requestBuilder.addHeader("Authorization", "Bearer " + key);
        }

        // The vibration runs before the request is queued, so it gives feedback even if the call
        // later fails.
        vibrateUI(context);

        try {
            // enqueue runs the call on OkHttp's dispatcher threads, so the callback bodies run
            // after onReceive has returned and off the main thread.
            client.newCall(requestBuilder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "handleItem: failure = " + ((e != null) ? e.toString() : ""));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read in 8192-byte chunks, and each chunk is decoded with the
                    // platform default charset before parsing.
                    InputStream inputStream = response.body().byteStream();

                    StringBuilder sb = new StringBuilder();

                    byte[] buffer = new byte[8192];
                    int count;

                    while ((count = inputStream.read(buffer)) != -1) {
                        sb.append(new String(buffer, 0, count));
                    }

                    inputStream.close();

                    String message = sb.toString();

                    if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                        Log.d(TAG, "handleItem: message = " + message);
                    }

                    try {
                        // The reply is parsed as a JSON array of entity states; each element
                        // becomes an Entity with its attributes and state, gets its type applied
                        // and is pushed to the widgets. A bad element is logged and skipped
                        // without stopping the rest, and a body that is not an array is logged
                        // once.
                        JSONArray result = new JSONArray(message);
                        for (int i = 0; i < result.length(); i++) {
                            try {
                                JSONObject jsonItem = result.getJSONObject(i);
                                Entity entity = new Entity();
                                entity.id = jsonItem.getString("entity_id");
                                entity.attributes = new Ason(jsonItem.getString("attributes"));

                                entity.updateState(jsonItem.getString("state"));

                                entity.applyType();

                                Log.e(TAG, "handleItem: updating item = " + entity.toString());

                                Utils.updateWidgetItem(context, entity);
                            } catch (Exception ex) {
                                Log.e(TAG, "handleItem: exception item = " + ex.toString());
                            }
                        }
                    } catch (JSONException ex) {
                        Log.e(TAG, "handleItem: exception json = " + ex.toString());
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void vibrateUI(Context context) {
        // Off by default; when enabled it gives a 150 ms one-shot at default amplitude on Android
        // O and later, or the plain 150 ms vibrate call on older releases.
        if (!Utils.getSharedBooleanValue(context, "settings_vibrate_ui_controls", false)) {
            return;
        }

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            Log.e(TAG, "vibrateUI: null vibrator");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(150);
        }
    }
}
