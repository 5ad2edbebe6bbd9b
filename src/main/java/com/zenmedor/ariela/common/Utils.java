/*
 * Provides static helpers for the app: preference reads and writes (many passed straight to the
 * core module's Utils), display text for entity states and elapsed times, runtime permission
 * checks and requests, and UI helpers for themes, tile counts, language and bitmaps. Entity
 * formatting feeds the widget path: updateWidgetItem resolves an icon link asynchronously,
 * sendWidgetUpdate builds the text in the callback, and sendImplicitBroadcast delivers it to every
 * matching receiver. scheduleServerUpdates turns the tracking-period setting into an alarm aimed
 * at BootReceiver. The class keeps only constants, and anything remembered between calls goes
 * through preferences.
 */
package com.zenmedor.ariela.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.service.receivers.BootReceiver;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.common.HomeWiFiNetwork;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class Utils {
    /**
     * Substrings matched against the upper-cased ScanResult capabilities in isNetworkSecured; the
     * trailing dash in "WPA-" matches entries such as "WPA-PSK" without needing a separate WPA3 or
     * enterprise list.
     */
    public static final String WPA_SECURITY_STRING = "WPA-";
    public static final String WPA2_SECURITY_STRING = "WPA2";
    public static final String WEP_SECURITY_STRING = "WEP";
    private static final String TAG = makeTAG(Utils.class);

    /**
     * Prefix for every tag built by makeTAG, so this app's log lines can be filtered together.
     */
    private static final String TAG_BEGIN = "HA_";
    /**
     * Package name checked by getAdsEnabled; when the running package equals it, ads are reported
     * off no matter what is stored.
     */
    public static final String ARIELAPRO_PACKAGE = "com.zenmedor.arielapro";

    /**
     * Builds a log tag from the class's simple name and cuts it to 23 characters, the tag length
     * limit that Android's Log enforces on older releases. For example, Utils gives "HA_Utils" (8
     * characters, unchanged), while a 30-character class name keeps only its first 20 characters
     * after the prefix.
     */
    public static String makeTAG(Class c) {
        String finalTag = TAG_BEGIN + c.getSimpleName();

        if (finalTag.length() > 23) {
            finalTag = finalTag.substring(0, 23);
        }

        return finalTag;
    }

    /**
     * This and the similar one-line methods below forward to the core module's Utils with the same
     * arguments. They add no checks of their own, so defaults and storage are decided there.
     */
    public static int getSharedIntValue(Context context, String valueName, int defaultValue) {
        return com.zenmedor.arielacore.common.Utils.getSharedIntValue(context, valueName, defaultValue);
    }

    /**
     * Writes directly to the default SharedPreferences with apply(), which commits asynchronously;
     * any exception is swallowed, so a failed write gives the caller no signal.
     */
    public static void setSharedPrefValue(Context context, String key, String value) {
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            pref.edit().putString(key, value).apply();
        } catch (Exception e) {

        }
    }

    public static String getSharedStringValue(Context context, String key, String defaultValue) {
        return com.zenmedor.arielacore.common.Utils.getSharedStringValue(context, key, defaultValue);
    }

    /**
     * Reads from the default SharedPreferences without going through the core module. If reading
     * throws, for example because the key holds a non-string value, the result is an empty string
     * and not defaultValue.
     */
    public static String getSharedStringPrefValue(Context context, String key, String defaultValue) {
        String value = "";
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            value = pref.getString(key, defaultValue);
        } catch (Exception e) {

        }
        return value;
    }

    public static void setSharedIntValue(Context context, String key, int newValue) {
        com.zenmedor.arielacore.common.Utils.setSharedIntValue(context, key, newValue);
    }

    public static boolean getSharedBooleanValue(Context context, String key, boolean defaultValue) {
        return com.zenmedor.arielacore.common.Utils.getSharedBooleanValue(context, key, defaultValue);
    }

    public static void setSharedValue(Context context, String key, String newValue) {
        com.zenmedor.arielacore.common.Utils.setSharedValue(context, key, newValue);
    }

    public static void setSharedBooleanValue(Context context, String key, boolean newValue) {
        com.zenmedor.arielacore.common.Utils.setSharedBooleanValue(context, key, newValue);
    }

    public static String getServerURL(Context context) {
        return com.zenmedor.arielacore.common.Utils.getServerURL(context);
    }

    public static boolean getMobileAPI(Context context) {
        return com.zenmedor.arielacore.common.Utils.getMobileAPI(context);
    }

    /**
     * Turns a millisecond difference into one relative-time string, using only the largest unit.
     * For example, 125000 ms gives 125 s, split into 2 minutes and 5 seconds with 0 hours, so the
     * minutes text with 2 is returned. 3700000 ms gives 61 minutes, which is 1 hour and 1 minute,
     * so only the singular hour text is used and the extra minute is dropped.
     */
    public static String formatUpdateTime(Context context, long timeDiff) {
        String result = "";
        long secondsPassed = timeDiff / 1000;

        long minutesAll = secondsPassed / 60;
        long secondsL = secondsPassed % 60;

        long hoursAll = minutesAll / 60;
        long minutesL = minutesAll % 60;

        // Hours and leftover minutes both zero means less than 60 seconds have passed; secondsL
        // then holds the whole count.
        if (hoursAll == 0 && minutesL == 0) {
            result = context.getResources().getString(R.string.seconds_ago_text, secondsL);
        } else if (hoursAll == 0) {
            if (minutesL == 1) {
                result = context.getResources().getString(R.string.minute_ago_text, minutesL);
            }
            else {
                result = context.getResources().getString(R.string.minutes_ago_text, minutesL);
            }
        } else {
            // Once an hour has passed, minutes and seconds are not shown; the singular and plural
            // resource strings are chosen by the exact hour count.
            if (hoursAll == 1) {
                result = context.getResources().getString(R.string.hour_ago_text, hoursAll);
            }
            else {
                result = context.getResources().getString(R.string.hours_ago_text, hoursAll);
            }
        }

        return result;
    }

    /**
     * Parses an ISO-like server timestamp and returns how long ago it was via formatUpdateTime. An
     * empty or null input returns an empty string. Any parse failure returns the input unchanged,
     * so callers always get something displayable.
     */
    public static String formatTimestamp(Context context, String originalTime) {
        String newTime = "";
        //2016-12-26T18:23:05.910744+00:00
        if (TextUtils.isEmpty(originalTime)) {
            return newTime;
        }

        try {
            // Six fraction digits match the example above; SimpleDateFormat reads the fraction as
            // a millisecond count, so it is cut to its first three digits before parsing.
            String inputFmt = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZZZZ";
            SimpleDateFormat format = new SimpleDateFormat(inputFmt);
            // For example, ".910744" becomes ".910" before parsing; strings with three or fewer
            // fraction digits are not changed by the regex.
            Date parsedDate = format.parse(originalTime.replaceFirst("(\\.\\d{3})\\d+", "$1"));

            Calendar cal = Calendar.getInstance();
            cal.setTime(parsedDate);
            long oldTime = cal.getTimeInMillis();

            // The difference is now minus the parsed time, so the result depends on the device
            // clock at the moment of the call.
            long newTimeL = Calendar.getInstance().getTimeInMillis();
            long timeDiff = newTimeL - oldTime;

            newTime = formatUpdateTime(context, timeDiff);
        } catch (Exception e) {
            Log.e(TAG, "formatTimestamp: exception = " + e.toString());
            newTime = originalTime;
        }

        return newTime;
    }

    /**
     * Treats a Wi-Fi scan result as secured when its capabilities mention WPA, WPA2 or WEP. For
     * example, "[WPA2-PSK-CCMP][ESS]" gives true and "[ESS]" gives false. A null result or empty
     * capabilities is logged and reported as unsecured.
     */
    public static boolean isNetworkSecured(ScanResult result) {
        boolean isSecured = false;
        if (result == null || TextUtils.isEmpty(result.capabilities)) {
            Log.e(TAG, "hasSecurity: invalid network");
            return false;
        }
        String cap = result.capabilities.toUpperCase();
        if (cap.contains(WPA_SECURITY_STRING) || cap.contains(WPA2_SECURITY_STRING) || cap.contains(WEP_SECURITY_STRING)) {
            isSecured = true;
        }
        return isSecured;
    }

    /**
     * Strips one pair of surrounding double quotes, the form in which SSIDs are often reported.
     * For example, "\"Home\"" becomes Home and "\"\"" becomes an empty string. A string of one
     * character is returned as is, even if it is a quote, and a null or empty input gives an empty
     * string.
     */
    public static String removeDoubleQuotes(String originalString) {
        String finalString = "";
        if (TextUtils.isEmpty(originalString)) {
            return finalString;
        }
        int length = originalString.length();
        if (length <= 1) {
            return originalString;
        }
        finalString = originalString;
        // Both ends must be quotes; a string quoted on one side only is left untouched.
        if (originalString.charAt(0) == '\"' && originalString.charAt(length - 1) == '\"') {
            finalString = originalString.substring(1, length - 1);
        }
        return finalString;
    }

    /**
     * Removes a single trailing endChar, if present. For example, "host/" with '/' gives "host",
     * but "host//" only loses the last slash. Null or empty input gives an empty string, and a
     * one-character string is never shortened, even when it equals endChar.
     */
    public static String removeEndCharacter(String originalString, char endChar) {
        String finalString = "";
        if (TextUtils.isEmpty(originalString)) {
            return finalString;
        }

        int length = originalString.length();
        if (length <= 1) {
            return originalString;
        }
        finalString = originalString;
        if (originalString.charAt(length - 1) == endChar) {
            finalString = originalString.substring(0, length - 1);
        }
        return finalString;
    }

    /**
     * Sets a wake-up alarm that broadcasts to BootReceiver with the device-tracking action after
     * the tracking period. A null context or a missing AlarmManager is logged and nothing is
     * scheduled.
     */
    public static void scheduleServerUpdates(Context context) {
        if (context == null) {
            Log.e(TAG, "scheduleServerUpdates: null context");
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Log.e(TAG, "scheduleServerUpdates: null alarm manager");
            return;
        }

        int delay = getTrackingPeriod(context);

        // never schedule more often than every 5 minutes
        if (delay <= 300000) {
            delay = 300000;
        }
        

        Intent intent = new Intent(context, BootReceiver.class);
        intent.setAction("zone.devicetracking");
        intent.putExtra("extra_item_id", "zone.devicetracking");
        // FLAG_CANCEL_CURRENT replaces any pending intent with the same request code and action.
        // Calling this again therefore re-arms a single alarm instead of adding another one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // On Marshmallow and later, the alarm is exact and allowed in Doze but fires only once, so
        // another call is needed for each next run. Older releases get a repeating alarm whose
        // first run is immediate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);
        } else {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), delay, pendingIntent);
        }
    }

    /**
     * A large or extra-large screenLayout size class counts as a tablet; normal and small do not.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Returns the number of card columns. A stored setting other than "0" wins; otherwise tablets
     * get 2, and phones get 3 for a square display, 1 for portrait and 2 for landscape. If reading
     * the display throws, the error is logged and the initial value of 1 is kept.
     */
    public static int getTilesNumber(Activity activity) {
        int tiles = 1;
        String fixedSetting = getSharedStringValue(activity, "setting_cards_columns", "0");

        if (!fixedSetting.equals("0")) {
            // The setting is parsed as an integer without a range check, so any stored number is
            // used as the column count.
            tiles = Integer.valueOf(fixedSetting);
        } else {
            if (isTablet(activity)) {
                tiles = 2;
            } else {
                try {
                    Display display = activity.getWindowManager().getDefaultDisplay();
                    if (display.getWidth() == display.getHeight()) {
                        // Square screen
                        tiles = 3;
                    } else if (display.getWidth() < display.getHeight()) {
                        // Portrait orientation
                        tiles = 1;
                    } else {
                        // Landscape orientation
                        tiles = 2;

                    }
                } catch (Exception e) {
                    Log.e(TAG, "getTilesNumber: exception = " + e.toString());
                }
            }
        }

        return tiles;
    }

    /**
     * A package equal to the pro package name always reports false; any other package reads the
     * stored flag, which defaults to true when unset.
     */
    public static boolean getAdsEnabled(Context context) {
        boolean adsEnabled = context.getPackageName().equals(ARIELAPRO_PACKAGE) ? false : getSharedBooleanValue(context, "key_ads_enabled", true);
        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "getAdsEnabled : result = " + adsEnabled);
        }
        return adsEnabled;
    }

    public static void setAdsEnabled(Context context, boolean adsEnabled) {
        setSharedBooleanValue(context, "key_ads_enabled", adsEnabled);
    }

    /**
     * Maps the stored theme choice to a style. "0" and any unrecognised value fall back to the
     * default theme. Activity.setTheme only affects views inflated afterwards, so this has to run
     * before the activity sets its content view.
     */
    public static void applyTheme(Activity activity) {
        String currentTheme = getSharedStringValue(activity, "setting_theme", "0");

        Log.e(TAG, "applyTheme: current theme = " + currentTheme);
        switch (currentTheme) {
            case "1":
                activity.setTheme(R.style.DarkTheme);
                break;

            case "2":
                activity.setTheme(R.style.PurpleTheme);
                break;

            case "3":
                activity.setTheme(R.style.DarkGreenTheme);
                break;

            case "4":
                activity.setTheme(R.style.DarkBlackTheme);
                break;

            case "0":
            default:
                activity.setTheme(R.style.DefaultTheme);
                break;
        }
    }

    /**
     * Resolves a theme attribute, following references, and returns the raw data field, which for
     * a color attribute is the ARGB int. If the attribute is not defined in the theme, the fresh
     * TypedValue's data of 0 is returned.
     */
    public static int getThemeColor(Context context, int id) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(id, typedValue, true);
        return typedValue.data;
    }

    /**
     * Converts a drawable to a bitmap. A BitmapDrawable's existing bitmap is returned directly, so
     * the caller shares it with the drawable. Any other drawable is rendered into a new ARGB_4444
     * bitmap at its intrinsic size, or at 1x1 when it has no intrinsic width or height, such as a
     * plain color drawable.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable with a null bitmap falls through and is redrawn on a new canvas.
        if (drawable == null) {
            return null;
        } else if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_4444);
        }

        Canvas canvas = new Canvas(bitmap);
        // The drawable's bounds are changed to fill the canvas, and that change stays on the
        // drawable after this method returns.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Android 8 and later do not deliver implicit broadcasts to manifest-declared receivers. This
     * method therefore looks up every receiver that matches the intent and sends each one its own
     * copy with an explicit component. Lookup or send errors are logged, and the receivers not yet
     * reached are skipped.
     */
    private static void sendImplicitBroadcast(Context ctxt, Intent i) {
        try {
            PackageManager pm = ctxt.getPackageManager();
            List<ResolveInfo> matches = pm.queryBroadcastReceivers(i, 0);

            for (ResolveInfo resolveInfo : matches) {
                Intent explicit = new Intent(i);
                ComponentName cn =
                        new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
                                resolveInfo.activityInfo.name);

                explicit.setComponent(cn);
                ctxt.sendBroadcast(explicit);
            }
        } catch (Exception e) {
            Log.e(TAG, "sendImplicitBroadcast: exception = " + e.toString());
        }
    }

    /**
     * Builds a filter that paints every pixel in the given color while keeping its shape. The RGB
     * rows ignore the input and use the color's channels as constant offsets (0 to 255). The alpha
     * row multiplies the source alpha by 1.6, and values above 255 are clamped, so partly
     * transparent edges come out stronger.
     */
    public static ColorMatrixColorFilter getColorFilter(int color) {
        float red = Color.red(color);
        float green = Color.green(color);
        float blue = Color.blue(color);
        Color.alpha(color);
        ColorMatrix cm = new ColorMatrix();
        cm.set(new float[] {
                0, 0, 0, 0, red,
                0, 0, 0, 0, green,
                0, 0, 0, 0, blue,
                0, 0, 0, 1.6f, 0 });
        return new ColorMatrixColorFilter(cm);
    }

    /**
     * Returns a new ARGB_8888 copy in which each pixel takes the given color, with SRC_IN keeping
     * the source's alpha. The input bitmap is left unchanged.
     */
    public static Bitmap tintImage(Bitmap bitmap, int color)
    {
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasResult = new Canvas(bitmapResult);
        canvasResult.drawBitmap(bitmap, 0, 0, paint);
        return bitmapResult;
    }

    /**
     * Binary-sensor device classes that have custom on/off text. The position of each entry
     * selects the row with the same index in binary_sensor_values, so the two arrays must stay in
     * the same order and the same length (23 entries each).
     */
    private static final String[] binary_sensor_types = new String[] {
            "battery",
            "cold",
            "connectivity",
            "door",
            "garage_door",
            "gas",
            "heat",
            "light",
            "lock",
            "moisture",
            "motion",
            "moving",
            "occupancy",
            "opening",
            "plug",
            "power",
            "presence",
            "problem",
            "safety",
            "smoke",
            "sound",
            "vibration",
            "window",
    };

    /**
     * Each row is {text when on, text when off} for the device class at the same index above. For
     * example, "door" at index 3 maps to open or closed.
     */
    private static final int[][] binary_sensor_values = new int[][] {
            new int[] {R.string.low_text, R.string.normal_text},
            new int[] {R.string.cold_text, R.string.normal_text},
            new int[] {R.string.connected_text, R.string.disconnected_text},
            new int[] {R.string.open_text, R.string.closed_text},
            new int[] {R.string.open_text, R.string.closed_text},
            new int[] {R.string.gas_detected_text, R.string.clear_text},
            new int[] {R.string.hot_text, R.string.normal_text},
            new int[] {R.string.light_detected_text, R.string.no_light_text},
            new int[] {R.string.unlocked_text, R.string.locked_text},
            new int[] {R.string.wet_text, R.string.dry_text},
            new int[] {R.string.motion_detected_text, R.string.no_motion_text},
            new int[] {R.string.moving_text, R.string.stopped_text},
            new int[] {R.string.occupied_text, R.string.clear_text},
            new int[] {R.string.open_text, R.string.closed_text},
            new int[] {R.string.plugged_in_text, R.string.unplugged_text},
            new int[] {R.string.power_text, R.string.no_power_text},
            new int[] {R.string.home_text, R.string.away_text},
            new int[] {R.string.problem_detected_text, R.string.no_problem_detected_text},
            new int[] {R.string.unsafe_text, R.string.safe_text},
            new int[] {R.string.smoke_detected_text, R.string.clear_text},
            new int[] {R.string.sound_detected_text, R.string.clear_text},
            new int[] {R.string.vibration_detected_text, R.string.clear_text},
            new int[] {R.string.open_text, R.string.closed_text},
    };

    /**
     * Produces display text for an entity's state, chosen by domain. Timestamp sensors give a
     * relative time. Binary sensors with a known device class give the matching on/off text.
     * Climate entities give their target temperature with a unit. Everything else goes to generic
     * formatting. A null entity or context gives an empty string.
     */
    public static String getEntityFormattedState(Entity entity, Context context) {
        String formattedState;

        if (entity == null || context == null) {
            Log.e(TAG, "getFormattedState: null entity / context");
            return "";
        }

        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "getEntityFormattedState: entity = " + entity.toString() + " domain = " + entity.getDomain());
        }

        // Only sensors whose device_class is "timestamp" take this path; an "unknown" state shows
        // the invalid-date text, and other states go to formatTimestamp, which returns the raw
        // string if it cannot parse it.
        if ("sensor".equals(entity.getDomain()) && entity.attributes.has("device_class") && "timestamp".equals(entity.attributes.getString("device_class"))) {
            if (entity.getCurrentState().equals("unknown")) {
                formattedState = context.getResources().getString(R.string.invalid_date_text);
            } else {
                formattedState = formatTimestamp(context, entity.getCurrentState());
            }

            return formattedState;
        } if ("binary_sensor".equals(entity.getDomain())) {
            String deviceClass = entity.attributes.has("device_class") ? entity.attributes.getString("device_class") : "default";
            if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                Log.d(TAG, "getEntityFormattedState: binary sensor detect, dev class = " + deviceClass);
            }

            // Without a device_class the raw state is returned as is, without the underscore
            // replacement done by generic formatting.
            if ("default".equals(deviceClass)) {
                return entity.getCurrentState();
            }

            // True when the state is anything other than "on", which selects the second (inactive)
            // string of the pair below.
            boolean isOff = !entity.getCurrentState().equals("on");

            // A device class that is not in the table gives -1, and control falls through to
            // generic formatting below. For example, a binary sensor with class "tamper" and state
            // "on" would show "on".
            int index = Arrays.asList(binary_sensor_types).indexOf(deviceClass);
            if (index != -1) {
                return context.getResources().getString(binary_sensor_values[index][isOff ? 1: 0]);
            }
        } else if ("climate".equals(entity.getDomain())) {
            // The unit comes from the entity's unit_of_measurement, or from the stored temperature
            // unit setting (default °C) when that attribute is empty. The shown value is the
            // "temperature" attribute with a default of 0, formatted to one decimal in the device
            // locale, for example "21.5 °C".
            String tempMeasure = TextUtils.isEmpty(entity.attributes.getString("unit_of_measurement")) ? getSharedStringValue(context, "SETTING_KEY_UNIT_TEMPERATURE", "°C") : entity.attributes.getString("unit_of_measurement");
            double currentTemp = ((Number) entity.attributes.get("temperature", 0)).doubleValue();
            formattedState = String.format(Locale.getDefault(), "%1$.1f %2$s", currentTemp, tempMeasure);
            return formattedState;
        }

        try {
            String state = entity.getCurrentState();
            // Device-tracker states "not_home" and "home" become localised text. Other states get
            // the unit appended after a space when the attribute is present. For example, "21.5"
            // with "°C" becomes "21.5 °C".
            if ("not_home".equals(state)) {
                formattedState = context.getResources().getString(R.string.away_text);
            } else if ("home".equals(state)) {
                formattedState = context.getResources().getString(R.string.home_status_text);
            } else {
                String stateMeasurement = entity.attributes.getString("unit_of_measurement");
                formattedState = entity.getCurrentState().concat(stateMeasurement != null ? " " + stateMeasurement : "");
            }

            // Underscores become spaces, so a raw state such as "heat_cool" displays as "heat
            // cool". Any exception in this block gives an empty string.
            formattedState = formattedState.replace('_',' ');
        } catch (Exception e) {
            Log.e(TAG, "getState: exception = " + e.toString());
            formattedState = "";
        }

        return formattedState;
    }

    /**
     * Builds the widget-update intent and hands it to sendImplicitBroadcast. Climate entities get
     * three lines (operation mode, target temperature and the current-temperature string); all
     * other entities use getEntityFormattedState. The id, friendly name and resolved icon name and
     * link are added as extras.
     */
    private static void sendWidgetUpdate(Context context, Entity entity, String entityLink, String entityName) {
        Intent i = new Intent("com.zenmedor.ariela.sensorupdate");

        if (entity.type == EntityType.CLIMATE) {
            String tempMeasure = TextUtils.isEmpty(entity.attributes.getString("unit_of_measurement")) ? getSharedStringValue(context, "SETTING_KEY_UNIT_TEMPERATURE", "°C") : entity.attributes.getString("unit_of_measurement");
            double currentTemp = ((Number) entity.attributes.get("temperature", 0)).doubleValue();
            String newState = entity.attributes.getString("operation_mode") + "\n";
            newState = newState.concat(String.format(Locale.getDefault(), "%1$.1f %2$s", currentTemp, tempMeasure) + "\n");
            newState = newState.concat(context.getResources().getString(R.string.climate_current_temperature, ((Number) entity.attributes.get("current_temperature", 0)).doubleValue(), tempMeasure));
            i.putExtra("extra_item_value", newState);
        } else {
            i.putExtra("extra_item_value", getEntityFormattedState(entity, context));
        }
        i.putExtra("extra_item_id", entity.id);
        i.putExtra("extra_item_name", entity.getFriendlyName());
        i.putExtra("extra_image_name", entityName);
        i.putExtra("extra_image_url", entityLink);

        sendImplicitBroadcast(context, i);
    }

    /**
     * Sets the default icon first so that the icon link lookup has something to resolve. The
     * broadcast is sent from the lookup callback, so it may happen after this method returns.
     * Exceptions thrown while starting the lookup are logged and no update is sent.
     */
    public static void updateWidgetItem(Context context, Entity entity) {
        HassUtils.applyDefaultIcon(entity);

        try {
            ImageUtils.getInstance(context).getEntityLink(context, entity, (entityName, entityLink) -> {
                Log.e(TAG, "onLinkLoaded: name = " + entityName);
                sendWidgetUpdate(context, entity, entityLink, entityName);
            });
        } catch (Exception e) {
            Log.e(TAG, "updateWidgetItem: exception = " + e.toString());
            e.printStackTrace();
        }

    }

    public static void enableDebugMode(Context context, boolean enable) {
        com.zenmedor.arielacore.common.Utils.enableDebugMode(context, enable);
    }

    /**
     * The next three getters all report false for a null context. Otherwise they read their stored
     * flags: Lovelace defaults to on and debug mode to off.
     */
    public static boolean isLovelaceEnabled(Context context) {
        if (context == null) {
            Log.e(TAG, "isLovelaceEnabled: null context");
            return false;
        }
        return getSharedBooleanValue(context, "setting_lovelace_ui", true);
    }

    public static boolean isDebugModeEnabled(Context context) {
        if (context == null) {
            Log.e(TAG, "isDebugModeEnabled: null context");
            return false;
        }
        return getSharedBooleanValue(context, "setting_debug_mode", false);
    }

    /**
     * Maps the stored tracker-time choice to milliseconds: "0" is 30 s, "1" (the default) is 1
     * min, "2" is 5 min, "3" is 15 min, "4" is 30 min and "5" is 1 hour. A null context or any
     * other value gives 5000 ms, which scheduleServerUpdates then raises to 5 minutes.
     */
    public static int getTrackingPeriod(Context context) {
        if (context == null) {
            Log.e(TAG, "getTrackingPeriod: null context");
            return 5000;
        }

        switch (getSharedStringValue(context, "setting_tracker_time", "1")) {
            case "0" :
                return 30000;

            case "1" :
                return 60000;

            case "2" :
                return 300000;

            case "3" :
                return 900000;

            case "4" :
                return 1800000;

            case "5" :
                return 3600000;

            default :
                return 5000;
        }
    }

    public static void updateMobileAppSensor(Context context, String id, String name, JSONObject customData, SensorsAddon.SENSOR_TYPES type, String value) {
        com.zenmedor.arielacore.common.Utils.updateMobileAppSensor(context, id, name, customData, type, value);
    }

    public static int getDeviceBattery(Context context) {
        return com.zenmedor.arielacore.common.Utils.getDeviceBattery(context);
    }

    /**
     * A null context reports false; otherwise the stored flag is read, with false when it is
     * unset.
     */
    public static boolean getWebUiEnabled(Context context) {
        if (context == null) {
            Log.e(TAG, "getWebUiEnabled: null context");
            return false;
        }

        return getSharedBooleanValue(context, "settings_webui", false);
    }

    public static String getTrackingName(Context context) {
        return com.zenmedor.arielacore.common.Utils.getTrackingName(context);
    }

    public static void updateMobileAppLocation(Context context, double latitude, double longitude, int zoneRadius, int battery) {
        com.zenmedor.arielacore.common.Utils.updateMobileAppLocation(context, latitude, longitude, zoneRadius, battery);
    }

    /**
     * Returns whether a permission is granted. On Marshmallow and later, an app targeting an SDK
     * below M is treated as granted because runtime checks do not apply to it. If the package
     * lookup fails, version stays 0, which also counts as below M and gives true. A
     * NoSuchMethodError leaves the initial true in place.
     */
    public static boolean hasPermission(String perm, Context context) {
        boolean isAllowed = true;
        try {
            int version = 0;
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.targetSdkVersion;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                isAllowed = version < Build.VERSION_CODES.M || context.checkSelfPermission(perm) ==
                        PackageManager.PERMISSION_GRANTED;
            } else {
                isAllowed = ActivityCompat.checkSelfPermission(context, perm) ==
                        PackageManager.PERMISSION_GRANTED;
            }
        } catch (NoSuchMethodError e) {
            Log.e(TAG, "NoSuchMethodError: " + e.toString());
        }

        return isAllowed;
    }

    /**
     * Background location is a separate permission only from Android 10 (Q); earlier releases
     * always report true.
     */
    public static boolean hasAndroid10LocationPermission(Context context) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) || hasPermission("android.permission.ACCESS_BACKGROUND_LOCATION", context);
    }

    /**
     * Returns the permissions that are still missing; an empty list before M means nothing needs
     * requesting.
     */
    private static ArrayList<String> getMissingPermissions(String[] permissions, Activity context) {
        ArrayList<String> result = new ArrayList<>();
        //If sdk version < Marshmallow then grant given permission
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return result;
        }

        int version = 0;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        for (String perm : permissions){
            if (version >= Build.VERSION_CODES.M) {
                try {
                    if (context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                        result.add(perm);
                    }
                } catch (NoSuchMethodError e) {
                    result.add(perm);
                }
            } else {
                // For apps targeting below M, PermissionChecker also reflects app-op denials that
                // checkSelfPermission would not.
                if (PermissionChecker.checkSelfPermission(context, perm) != PermissionChecker.PERMISSION_GRANTED) {
                    result.add(perm);
                }
            }
        }

        return result;
    }

    /**
     * Requests any missing permissions and returns 0 when nothing was requested (null array or all
     * granted). It returns -1 when the first missing permission should show a rationale, and 1
     * otherwise. The request is made in both of the latter cases, and the answer arrives in the
     * activity's permission-result callback under the given code.
     */
    static public int requestPermission(String[] permissions, Activity context, int code) {

        if (permissions == null) {
            return 0;
        }

        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, context.getClass().getName());
        }

        ArrayList<String> result = getMissingPermissions(permissions, context);
        if (result.size() > 0) {
            String[] stringArray = new String[result.size()];
            result.toArray(stringArray);
            if (ActivityCompat.shouldShowRequestPermissionRationale(context, stringArray[0])) {
                Log.e(TAG, "shouldShowRequestPermissionRationale");
                ActivityCompat.requestPermissions(context, stringArray, code);
                return -1;
            } else {
                ActivityCompat.requestPermissions(context, stringArray, code);
                return 1;
            }
        }
        return 0;
    }

    ////DEBUG
    public static void launchLogcat(String filePath) {
        String cmd = "logcat -f " + filePath + "\n";
        try {
            Process ps = Runtime.getRuntime().exec(cmd);
            if (ps != null) {
                Log.e(TAG, "launchLogcat: have logcat process");
            } else {
                Log.e(TAG, "launchLogcat: process is null");
            }
        } catch (IOException e) {
            Log.e(TAG, "launchLogcat: Failed to launch logcat. Error = " + e.toString());
        }
    }

    public static String getDecompressedText(byte[] data, boolean gzip) {
        return com.zenmedor.arielacore.common.Utils.getDecompressedText(data, gzip);
    }

    /**
     * Selection is what lets a marquee-ellipsized TextView scroll. It is driven by the
     * scroll-long-text setting, which defaults to on, and a null view is ignored.
     */
    public static void validateTextViewScroll(TextView textView) {
        if (textView == null) {
            return;
        }
        textView.setSelected(getSharedBooleanValue(textView.getContext(), "setting_scrolllongtext", true));
    }

    public static void setViewIndexDisabled(Context context, int index, boolean disabled) {
        com.zenmedor.arielacore.common.Utils.setViewIndexDisabled(context, index, disabled);
    }

    public static boolean isViewIndexEnabled(Context context, int index) {
        return com.zenmedor.arielacore.common.Utils.isViewIndexEnabled(context,index);
    }

    /**
     * Returns false for every context; the argument is not read.
     */
    public static boolean isRunningAndroidTV(Context context) {
        return false;
    }

    /**
     * Applies the stored language code (default "en", lower-cased) to the context's resources.
     * Below API 17 the locale is not set, so the configuration is reapplied unchanged. Errors are
     * logged and the current language stays in place.
     */
    public static void setApplicationLanguage(Context context) {
        try {
            String lang = getSharedStringValue(context, "setting_app_language", "en");
            Resources res = context.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                conf.setLocale(new Locale(lang.toLowerCase())); // API 17+ only.
            }

            res.updateConfiguration(conf, dm);
        } catch (Exception e) {
            Log.e(TAG, "setApplicationLanguage: exception = " + e.toString());
        }
    }


    public  static List<HomeWiFiNetwork> getHomeWifiNetworks(Context context) {
        return com.zenmedor.arielacore.common.Utils.getHomeWifiNetworks(context);
    }

    public static List<HomeWiFiNetwork> getHomeWifiIPNetworks(Context context) {
        return com.zenmedor.arielacore.common.Utils.getHomeWifiIPNetworks(context);
    }

    public static String getCurrentWifiIPAddress(Context context) {
        return com.zenmedor.arielacore.common.Utils.getCurrentWifiIPAddress(context);
    }

    public static void setHomeWifiNetworks(Context context, List<HomeWiFiNetwork> list) {
        com.zenmedor.arielacore.common.Utils.setHomeWifiNetworks(context, list);
    }

    public static void setHomeWifiIPNetworks(Context context, List<HomeWiFiNetwork> list) {
        com.zenmedor.arielacore.common.Utils.setHomeWifiIPNetworks(context, list);
    }
}
