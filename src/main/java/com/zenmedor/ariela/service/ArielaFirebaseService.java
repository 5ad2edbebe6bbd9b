/*
 * Handles incoming push messages by turning their string data map into a JSONObject and reading
 * optional keys such as title, body, tag, image, icon, url, actions and stream_source. Three
 * reserved body values make it report a sensor reading (last location, battery or next alarm)
 * through the Utils helpers instead of showing anything. Any other message becomes a notification:
 * when force_image is true, an OkHttp request first fetches the picture and its callback builds
 * the notification; otherwise the notification is built at once, downloading pictures inline. The
 * numeric tag becomes the notification id, so a later message with the same tag replaces or
 * dismisses the earlier notification. Notifications are built with NotificationCompat before
 * Android O and with the framework builder plus a notification channel from O on.
 */
package com.zenmedor.ariela.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.service.receivers.FirebaseReceiver;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.common.ApiHTTPClient;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every message runs through onMessageReceived; the other methods are private helpers it reaches,
 * directly or through the download callback, and the class keeps no per-message state in fields.
 */
public class ArielaFirebaseService extends FirebaseMessagingService {
    /**
     * Log tag shared by all methods here; it is built once from the class by the project helper.
     */
    private static final String TAG = Utils.makeTAG(ArielaFirebaseService.class);
    /**
     * Value of the notification_api key that ties a notification to the on/off setting checked in
     * sendNotification.
     */
    private static final String MOBILE_APP       = "mobile_app";
    /**
     * Reserved body values; a message whose body equals one of these triggers a sensor report and
     * never shows a notification.
     */
    private static final String MESSAGE_DEVICE_TRACKER_UPDATE = "message_device_tracker_update";
    private static final String MESSAGE_BATTERY_SENSOR_UPDATE = "message_battery_sensor_update";
    private static final String MESSAGE_ALARM_SENSOR_UPDATE = "message_alarm_sensor_update";
    /**
     * Minute-precision timestamp with a numeric zone offset such as +0100, used for the next-alarm
     * sensor state; Locale.US keeps the digits ASCII whatever the device language.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US);

    /**
     * Returns a value in 353..37930: nextInt(37578) yields 0..37577 and 353 is added. It is the
     * default notification id and the request code for each action PendingIntent.
     */
    private int generateRandom() {
        Random random = new Random();
        return random.nextInt(9852 + 27726) + 353; // Id of notification
    }

    /**
     * The data map holds only strings, so org.json's getBoolean and getInt parse values such as
     * "true" or "12" here. A JSONException outside the inner try blocks, for example an
     * unparseable actions string or a non-boolean force_image, reaches the outer catch, and the
     * message is dropped with only a log line.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "onMessageReceived: From: " + remoteMessage.getFrom() + "  data = " + remoteMessage.getData());
        }
        JSONObject parameters;
        String image_url = "", icon_url = "", urlRedirect = "", messageBody = "", title = "", color = "";
        JSONArray actions = null;
        // Default id, used unless a valid tag is supplied.
        int id = generateRandom();
        String notification_api = "";
        String stream_source = "";

        try {
            parameters = new JSONObject(remoteMessage.getData());
            notification_api = parameters.has("notification_api") ? parameters.getString("notification_api"): "";
            title = parameters.has("title") ? parameters.getString("title") : "";
            messageBody = parameters.has("body") ? parameters.getString("body") : "";
            boolean isBigPicture = false;
            if (parameters.has("force_image")) {
                isBigPicture =  parameters.getBoolean("force_image");
            }

            if (parameters.has("color")) {
                color =  parameters.getString("color");
            }

            if (parameters.has("actions")) {
                // actions arrives as a JSON text inside a string value, so it is parsed a second
                // time into an array of objects with title and action keys.
                actions = new JSONArray(parameters.getString("actions"));
            }

            if (parameters.has("tag")) {
                try {
                    // If tag is not an integer, the error is logged and id keeps its random value.
                    id = parameters.getInt("tag");
                } catch (JSONException exception) {
                    Log.e(TAG, "onMessageReceived: Json exception = " + exception.toString());
                }

                try {
                    // dismiss is only honoured when tag is present, because the notification to
                    // cancel is found by that id; the method returns so nothing new is posted.
                    if (parameters.has("dismiss") && parameters.getBoolean("dismiss")) {
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            notificationManager.cancel(id);
                        }
                        return;
                    }
                } catch (JSONException exception) {
                    Log.e(TAG, "onMessageReceived: Json exception = " + exception.toString());
                }
            }

            try {
                if (parameters.has("image")) {
                    image_url = parameters.getString("image");
                }
            } catch (JSONException exception) {
                Log.e(TAG, "onMessageReceived: Json exception = " + exception.toString());
            }

            try {
                if (parameters.has("icon")) {
                    icon_url = parameters.getString("icon");
                }
            } catch (JSONException exception) {
                Log.e(TAG, "onMessageReceived: Json exception = " + exception.toString());
            }

            try {
                if (parameters.has("url")) {
                    urlRedirect = parameters.getString("url");
                }
            } catch (JSONException exception) {
                Log.e(TAG, "onMessageReceived: Json exception = " + exception.toString());
            }

            try {
                if (parameters.has("stream_source")) {
                    stream_source = parameters.getString("stream_source");
                }
            } catch (JSONException exception) {
                Log.e(TAG, "onMessageReceived: Json exception = " + exception.toString());
            }

            boolean messageHandled = false;

            // messageBody defaults to an empty string, never null, so switching on it cannot
            // throw; an empty or ordinary body falls to default.
            switch (messageBody) {
                case MESSAGE_DEVICE_TRACKER_UPDATE:
                    sendDeviceTrackerUpdate();
                    messageHandled = true;
                    break;

                case MESSAGE_BATTERY_SENSOR_UPDATE:
                    sendBatterySensorUpdate();
                    messageHandled = true;
                    break;

                case MESSAGE_ALARM_SENSOR_UPDATE:
                    sendNextAlarmSensorUpdate();
                    messageHandled = true;
                    break;
                default:
                    // Nothing to do here
                    break;
            }

            if (messageHandled) {
                if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                    Log.d(TAG, "onMessageReceived: custom message received handled. Message = " + messageBody);
                }
                return;
            }

            // force_image chooses the asynchronous download path; without it, sendNotification may
            // still fetch image_url synchronously on the calling thread.
            if (!isBigPicture) {
                sendNotification(messageBody, title, color, actions, id, image_url, icon_url, notification_api, urlRedirect, null, stream_source);
            } else {
                downloadImage(messageBody, title, color, actions, id, image_url, icon_url, notification_api, urlRedirect, stream_source);
            }


        } catch (JSONException exception) {

            Log.e(TAG, "onMessageReceived: Json exception = " + exception.toString());

        }
    }

    /**
     * Reports the last known position only when fine location, coarse location and the extra check
     * in Utils.hasAndroid10LocationPermission all pass; otherwise it just logs.
     */
    private void sendDeviceTrackerUpdate() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            com.zenmedor.arielacore.common.Utils.hasAndroid10LocationPermission(this)) {

            FusedLocationProviderClient fusedLocationProviderClient;
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
            if (fusedLocationProviderClient != null) {
                Task<Location> lastLocationTask;
                // Fetch the last known location
                lastLocationTask = fusedLocationProviderClient.getLastLocation();
                // The listener runs later, after onMessageReceived has returned, so the update is
                // sent asynchronously. Accuracy is truncated to whole metres, so 12.7 becomes 12.
                lastLocationTask.addOnSuccessListener(location -> {
                    if (location != null) {
                        // Got the last known location. In some rare situations, this can be null.
                        Utils.updateMobileAppLocation(this,
                                location.getLatitude(),
                                location.getLongitude(),
                                (int) location.getAccuracy(),
                                Utils.getDeviceBattery(this));
                    }
                });
            } else {
                Log.e(TAG, "sendDeviceTrackerUpdate: fused client is null");
            }
        } else {
            Log.e(TAG, "sendDeviceTrackerUpdate: location permission not granted");
        }
    }

    /**
     * Sends the next alarm-clock time as a sensor. The lookup needs the Lollipop API, so on older
     * versions nothing is sent.
     */
    private void sendNextAlarmSensorUpdate() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "sendNextAlarmSensorUpdate: called");
        }

        String nextAlarmTime = "";
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Log.e(TAG, "sendNextAlarmTime: null alarm manager");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlarmManager.AlarmClockInfo alarmInfo = alarmManager.getNextAlarmClock();
            // With no alarm scheduled, alarmInfo is null and the state sent is the empty string.
            if (alarmInfo != null) {
                long timeInMillis = alarmInfo.getTriggerTime();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(timeInMillis);
                nextAlarmTime = DATE_FORMAT.format(calendar.getTime());
            }

            JSONObject attributes = new JSONObject();
            try {
                attributes.put("state", nextAlarmTime);
                attributes.put("icon", "mdi:alarm");
            } catch (JSONException e) {
                Log.e(TAG, "sendNextAlarmSensorUpdate: json exception = " + e.toString());
            }

            // The state and icon go both as arguments and inside attributes; the final argument is
            // the suffix that marks this as the next-alarm sensor.
            Utils.updateMobileAppSensor(this,
                    "mdi:alarm",
                    nextAlarmTime,
                    attributes,
                    SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR,
                    "_nextalarm");
        }
    }


    /**
     * Builds the battery sensor from the sticky battery broadcast and sends the rounded percentage
     * as its state, with voltage, temperature, charging, power, health and technology as
     * attributes.
     */
    private void sendBatterySensorUpdate() {
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // With a null receiver nothing is registered; the call only returns the last sticky
        // ACTION_BATTERY_CHANGED intent.
        Intent batteryStatus = getApplicationContext().registerReceiver(null, iFilter);
        if (batteryStatus == null) {
            Log.e(TAG, "sendBatterySensorUpdate: null intent");
            return;
        }
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Percentage from level and scale, rounded to a whole number: level 57 of scale 100 gives
        // 57, level 3 of scale 4 gives 75.
        float batteryPct = Math.round(level / (float) scale * 100);

        JSONObject attributes = new JSONObject();

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        String batteryStatusLong;

        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                batteryStatusLong = "charging";
                break;

            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                batteryStatusLong = "discharging";
                break;

            case BatteryManager.BATTERY_STATUS_FULL:
                batteryStatusLong = "full";
                break;

            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                batteryStatusLong = "not charging";
                break;

            // Status codes outside the four handled ones fall through to the unknown case and
            // report "unknown".
            default:
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                batteryStatusLong = "unknown";
                break;
        }


        // chargePlug USB : 2, AC: 1,  Wireless: 4 , null: -1
        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Starts as Unplugged, so a missing extra (-1) or a source type not listed below keeps
        // that label.
        String pluggedIn = "Unplugged";
        switch (chargePlug) {
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                pluggedIn = "Wireless";
                break;

            case BatteryManager.BATTERY_PLUGGED_USB:
                pluggedIn = "USB";
                break;

            case BatteryManager.BATTERY_PLUGGED_AC:
                pluggedIn = "AC";
                break;
            default:
                break;
        }

        String healthBatteryString;
        int healthBattery = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
        switch (healthBattery) {
            case BatteryManager.BATTERY_HEALTH_COLD:
                healthBatteryString = "cold";
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD:
                healthBatteryString = "dead";
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD:
                healthBatteryString = "good";
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                healthBatteryString = "overheat";
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                healthBatteryString = "over-voltage";
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                healthBatteryString = "failure";
                break;
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                healthBatteryString = "unknown";
                break;
            // A missing or unrecognised health code leaves health empty and also forces power back
            // to Unplugged, overriding whatever the plug switch found.
            default:
                healthBatteryString = "";
                pluggedIn = "Unplugged";
                break;
        }

        String icon;
        // Only the "charging" state gets the charging icon variant; full, discharging and the rest
        // use the plain level icon, both chosen from the integer percentage.
        if (batteryStatusLong.equals("charging")) {
            icon = HassUtils.getBatteryMDICharging((int) batteryPct);
        } else {
            icon = HassUtils.getBatteryMDI((int) batteryPct);
        }
        try {
            attributes.put("state", Math.round(batteryPct));
            // EXTRA_VOLTAGE is in millivolts, so 4200 is sent as "4200 mV"; a missing extra gives
            // "-1 mV".
            attributes.put("voltage", batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1) + " mV");
            // EXTRA_TEMPERATURE is in tenths of a degree Celsius: 315 is sent as "31.5".
            attributes.put("temperature", String.valueOf(((float) batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10f)));
            attributes.put("charging_state", batteryStatusLong);
            attributes.put("power", pluggedIn);
            attributes.put("device_class", "battery");
            attributes.put("health", healthBatteryString);
            attributes.put("technology", batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));
            attributes.put("icon", icon);

            Utils.updateMobileAppSensor(this,
                    icon, String.valueOf(Math.round(batteryPct)),
                    attributes,
                    SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR,
                    "_battery");

        } catch (JSONException e) {
            // A JSON error here skips the sensor update entirely; it is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Fetches image_url asynchronously with the project's shared OkHttp client, then builds the
     * notification from the callback thread with the decoded bitmap.
     */
    private void downloadImage(final String messageBody, final String title, final String color, final JSONArray actions, final int id,
                               final String image_url, final String icon_url, final String notification_api, final String urlRedirect,
                               final String stream_source){

        Log.e(TAG, "downloadImage: trying to download image= " + image_url );

        try {
            OkHttpClient client = ApiHTTPClient.getHTTPClient(this);
            // Request.Builder.url throws IllegalArgumentException for a URL it cannot parse; that
            // is caught below and only logged.
            Request request = new Request.Builder().url(image_url).build();

            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                    Log.e(TAG, "onFailure: exception = " + e.toString());
                    // On a network failure the notification is still shown, just without the
                    // downloaded bitmap.
                    sendNotification(messageBody, title, color, actions, id, image_url, icon_url, notification_api, urlRedirect, null, stream_source);
                }

                @Override
                public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                    InputStream input = null;
                    if (response.body() != null) {
                        input = response.body().byteStream();
                    }

                    if (input != null) {
                        // decodeStream returns null for data it cannot decode; sendNotification
                        // then treats it as no bitmap and, if image_url is a valid URL, tries a
                        // blocking download itself.
                        Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(input));
                        sendNotification(messageBody, title, color, actions, id, image_url, icon_url, notification_api, urlRedirect, bitmap, stream_source);
                        // The stream is closed only after the notification is built, because the
                        // bitmap is decoded from it first.
                        input.close();
                    } else {
                        Log.e(TAG, "downloadImage: null input stream");
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "downloadImage : exception = " + e.toString());
        }
    }

    /**
     * Only logs the new token; nothing here stores it or sends it anywhere.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken: Refreshed token: " + token);
    }

    /**
     * Blocking download of a bitmap on the calling thread. It returns null on any IOException, and
     * BitmapFactory also returns null when the bytes are not an image, so every caller checks for
     * null.
     */
    private Bitmap getBitmapFromURL(String strURL) {
        try {
            URL url = new URL(strURL);
            URLConnection connection = url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            Log.e(TAG, "getBitmapFromURL: exception = " + e.toString());
            return null;
        }
    }


    /**
     * Builds and posts a single notification for a message; callers are onMessageReceived and both
     * download callbacks. Posting with an id that is already showing replaces that notification.
     */
    private void sendNotification(final String messageBody, final String title, final String color, final JSONArray actions,
                                  final int id, final String image_url, final String icon_url, final String notification_api,
                                  final String urlRedirect, final Bitmap force_bitmap, final String stream_source) {

        // One channel id is shared by every notification this service posts.
        String channelId = "ArielaHA";

        // Only mobile_app notifications obey the setting, which defaults to enabled when it has
        // never been stored; other notification_api values are always shown.
        if ( MOBILE_APP.equals(notification_api) && !Utils.getSharedBooleanValue(this,
                "setting_mobile_app_firebase_enable", true) ){
            Log.e(TAG, "sendNotification: mobile_app notifications are disabled from settings");
            return;
        }

        Log.e(TAG, "messageBody = " + messageBody + " title = " + title);

        JSONArray actionsNotified;
        if (actions == null) {
            // An empty array lets the action loops below run zero times without null checks.
            actionsNotified = new JSONArray(); // empty array
        } else {
            actionsNotified = actions;
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = null;
            if (notificationManager != null) {
                channel = notificationManager.getNotificationChannel(channelId);
            }

            // The channel is created once with default importance; later calls pass the existing
            // channel back, so user changes to it are kept.
            if (channel == null) {
                channel = new NotificationChannel(channelId,
                        getResources().getString(R.string.push_notifications_text),
                        NotificationManager.IMPORTANCE_DEFAULT);
            }

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            int mColor;

            try {
                // Color.parseColor throws IllegalArgumentException for text it does not recognise,
                // including an empty color, so "#FF0000" gives red while a missing or malformed
                // value falls back to black.
                mColor = Color.parseColor(color);
            } catch (Exception e) {
                Log.e(TAG, "sendNotification: failed to parse color. Ex = " + e.toString());
                mColor = Color.BLACK;
            }

            // Before O there is no channel to carry the sound, so the default notification sound
            // is set on the builder itself.
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.home_assistant_logo_grayscale)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(messageBody))
                            .setContentTitle(title)
                            .setContentText(messageBody)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setWhen(System.currentTimeMillis())
                            .setShowWhen(true)
                            .setColor(mColor);

            Log.e(TAG, "streamSource = " + stream_source);

            // A url wins over stream_source; only when url is empty does a tap open the app's
            // activity for the stream entity.
            if (!TextUtils.isEmpty(urlRedirect)) {
                // set redirection on click on the notification
                Intent intentRedirect = new Intent(Intent.ACTION_VIEW);
                intentRedirect.setData(Uri.parse(urlRedirect));
                PendingIntent pendingIntentRedirect = PendingIntent.getActivity(this, 0, intentRedirect, 0);
                notificationBuilder.setContentIntent(pendingIntentRedirect);

            } else if (!TextUtils.isEmpty(stream_source)){
                // The activity is addressed by class name through a ComponentName, and the two
                // extras tell it which screen and which entity to show.
                ComponentName taskActivity = new ComponentName(this.getPackageName(), "com.zenmedor.ariela.BaseFragmentActivity");
                Intent intent = new Intent();
                intent.setComponent(taskActivity);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("extra_fragment_id", 9);
                intent.putExtra("extra_entity_id", stream_source);
                PendingIntent pendingIntentRedirect = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                notificationBuilder.setContentIntent(pendingIntentRedirect);
            }

            Bitmap bitmap = null;
            // A bitmap already fetched by downloadImage is used first, so the picture is not
            // downloaded twice.
            if (force_bitmap != null) { // Using the downloaded bitmap
                bitmap = force_bitmap;
            } else if (URLUtil.isValidUrl(image_url)) { // we must download the picture in android versions < o
                    bitmap = getBitmapFromURL(image_url);
            }

            if (bitmap != null) {
                // BigPictureStyle replaces the BigTextStyle set above, so a notification with a
                // picture no longer shows the expanded long text.
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap).bigLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.halogo)));
                notificationBuilder.setLargeIcon(bitmap);
            }

            // Each action needs both title and action keys; an entry missing either is skipped
            // with a log line and the rest are still added.
            for (int i= 0; i < actionsNotified.length(); i++) {
                try {
                    JSONObject action = actionsNotified.getJSONObject(i);
                    String actionName = action.getString("title");
                    String actionCb = action.getString("action");

                    // The receiver gets the notification id, the action value and the api name,
                    // enough to act on the press and to cancel this notification.
                    Intent intent = new Intent(this, FirebaseReceiver.class);
                    intent.putExtra("id",id);
                    intent.putExtra("action",actionCb);
                    intent.putExtra("notification_api",notification_api);
                    // Intent equality ignores extras, so each action gets its own random request
                    // code to keep one action's PendingIntent from being reused for another.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(this,generateRandom(),intent,0);


                    notificationBuilder.addAction(R.drawable.home_assistant_logo_grayscale , actionName, pendingIntent);
                } catch (JSONException e){
                    Log.d("Exception" ,e.toString());
                }

            }

            if (notificationManager != null) {
                // If the NotificationManager is unavailable, the notification is silently not
                // posted.
                notificationManager.notify(id , notificationBuilder.build());
            }
        } else {
            int mColor;
            try {
                mColor = Color.parseColor(color);
            } catch (Exception e) {
                Log.e(TAG, "sendNotification: failed to parse color. Ex = " + e.toString());
                mColor = Color.BLACK;
            }

            // From O on, sound and importance come from the channel, so no sound is set on this
            // builder.
            Notification.Builder notificationBuilder =
                    new Notification.Builder(this, channelId)
                            .setSmallIcon(R.drawable.home_assistant_logo_grayscale)
                            .setStyle(new Notification.BigTextStyle()
                                    .bigText(messageBody))
                            .setContentTitle(title)
                            .setContentText(messageBody)
                            .setAutoCancel(true)
                            .setWhen(System.currentTimeMillis())
                            .setShowWhen(true)
                            .setColor(mColor);

            Log.e(TAG, "streamSource = " + stream_source);

            if (!TextUtils.isEmpty(urlRedirect)) {
                // set redirection on click on the notification
                Intent intentRedirect = new Intent(Intent.ACTION_VIEW);
                intentRedirect.setData(Uri.parse(urlRedirect));
                PendingIntent pendingIntentRedirect = PendingIntent.getActivity(this, 0, intentRedirect, 0);
                notificationBuilder.setContentIntent(pendingIntentRedirect);

            } else if (!TextUtils.isEmpty(stream_source)){
                ComponentName taskActivity = new ComponentName(this.getPackageName(), "com.zenmedor.ariela.BaseFragmentActivity");
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.setComponent(taskActivity);
                intent.putExtra("extra_fragment_id", 9);
                intent.putExtra("extra_entity_id", stream_source);
                // FLAG_CANCEL_CURRENT replaces an earlier stream PendingIntent so the newest
                // entity id is used. The pre-O branch uses the same flag.
                PendingIntent pendingIntentRedirect = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                notificationBuilder.setContentIntent(pendingIntentRedirect);
            }

            Bitmap iconBitmap = null;
            // A valid icon_url replaces the small status-bar icon with the downloaded bitmap, and
            // the same bitmap becomes the expanded large icon below.
            if(URLUtil.isValidUrl(icon_url)){
                iconBitmap = getBitmapFromURL(icon_url);
                if (iconBitmap != null) {
                    notificationBuilder.setSmallIcon(Icon.createWithBitmap(iconBitmap));
                }
            }

            Bitmap bitmap = null;
            if (force_bitmap != null) { // Using the downloaded bitmap
                bitmap = force_bitmap;
            } else if (URLUtil.isValidUrl(image_url)) {
                bitmap = getBitmapFromURL(image_url);
            }

            if (bitmap != null) {
                notificationBuilder.setStyle(new Notification.BigPictureStyle()
                        .bigPicture(bitmap).bigLargeIcon(iconBitmap == null ? BitmapFactory.decodeResource(getResources(), R.drawable.halogo) : iconBitmap));
                notificationBuilder.setLargeIcon(bitmap);
            }

            for (int i= 0; i < actionsNotified.length(); i++) {
                try {
                    JSONObject action = actionsNotified.getJSONObject(i);
                    String actionName = action.getString("title");
                    String actionCb = action.getString("action");

                    Intent intent = new Intent(this, FirebaseReceiver.class);
                    intent.putExtra("id",id);
                    intent.putExtra("action",actionCb);
                    intent.putExtra("notification_api",notification_api);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(this,generateRandom(),intent,0);

                    // Create the action
                    Notification.Action notificationAction = new Notification.Action.Builder(
                            Icon.createWithResource(this, R.drawable.home_assistant_logo_grayscale),
                            actionName,
                            pendingIntent)
                            .build();

                    notificationBuilder.addAction(notificationAction);

                } catch (JSONException e){
                    Log.d("Exception" ,e.toString());
                }

            }

            if (notificationManager != null) {
                // The same id as the pre-O branch, so a later message with the same tag replaces
                // this notification and a dismiss message cancels it.
                notificationManager.notify(id , notificationBuilder.build());
            }
        }
    }
}
