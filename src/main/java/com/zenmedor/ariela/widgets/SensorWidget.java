/*
 * Shows one item's name, value and image on each instance of a home-screen widget, and makes a tap
 * on the widget broadcast that item's id to BootReceiver. Each widget's setup is kept in two
 * places: its AppWidgetManager options bundle, under "extra_*" keys, and a JSON string in shared
 * preferences under "widget_<id>". onEnabled copies the saved JSON back into the options bundles.
 * A broadcast with the custom action fetches the item's drawable, redraws every widget bound to
 * that item and saves the new name and value. onUpdate redraws from the options alone. All drawing
 * goes through updateAppWidget, which builds the RemoteViews.
 */
package com.zenmedor.ariela.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.service.receivers.BootReceiver;
import com.zenmedor.arielacore.api.icons.ImageUtils;

import org.json.JSONObject;

public class SensorWidget extends AppWidgetProvider {
    private static final String TAG = Utils.makeTAG(SensorWidget.class);

    /**
     * Action that onReceive handles itself. The sending intent carries "extra_item_id", which
     * picks the widgets to redraw, plus the item's name, value and image extras.
     */
    public static final String
            WIDGET_SENSOR_COMPONENT_UPDATE = "com.zenmedor.ariela.sensorupdate";

    /**
     * Passes a null intent and drawable, so updateAppWidget takes its options-only branch and
     * draws no image. Each widget has its own try, so one failure shows a toast and the loop goes
     * on to the remaining ids.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "onUpdate: called");
        }
        for (int appWidgetId : appWidgetIds) {
            try {
                updateAppWidget(context, appWidgetManager, appWidgetId, null, null);
            } catch (Exception e) {
                Log.e(TAG, "onUpdate: exception = " + e.toString());
                Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Restores each widget's options bundle from its saved JSON so later redraws find their
     * settings. It only stores options and does not redraw. The JSON key "imageLink" maps to the
     * option "extra_image_url".
     */
    @Override
    public void onEnabled(Context context) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "onEnabled: called");
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, SensorWidget.class));

        if (widgetIds == null || widgetIds.length == 0) {
            Log.e(TAG, "onEnabled: null items");
        } else {
            for (int index = 0; index < widgetIds.length; index++) {
                int widgetId = widgetIds[index];
                // An empty default means a widget that was never saved is logged and skipped.
                String settings = Utils.getSharedStringPrefValue(context, "widget_" + widgetId, "");
                if (TextUtils.isEmpty(settings)) {
                    Log.e(TAG, "onEnabled: failed to retrieve config for widget id = " + widgetId);
                } else {
                    Log.e(TAG, "onEnabled: updating widget id = " + widgetId);
                    try {
                        Bundle bundle = new Bundle();
                        JSONObject jsonObject = new JSONObject(settings);
                        // JSONObject.getString and getInt throw when a key is missing or has the
                        // wrong type. The empty catch below then leaves that widget's options
                        // unchanged and moves on to the next id.
                        String value = jsonObject.getString("value");
                        String name = jsonObject.getString("name");
                        String imageName = jsonObject.getString("imageName");
                        String imageUrl = jsonObject.getString("imageLink");
                        int size = jsonObject.getInt("size");
                        String id = jsonObject.getString("id");

                        bundle.putString("extra_item_value", value);
                        bundle.putString("extra_item_id", id);
                        bundle.putString("extra_item_name", name);
                        bundle.putString("extra_image_name", imageName);
                        bundle.putString("extra_image_url", imageUrl);
                        bundle.putInt("extra_item_text_size", size);
                        // updateAppWidgetOptions and getAppWidgetOptions exist only from API 16
                        // (JELLY_BEAN), so older devices restore nothing here.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            appWidgetManager.updateAppWidgetOptions(widgetId, bundle);
                        }

                    } catch (Exception ignored) {
                    }
                }
            }

        }
    }

    @Override
    public void onDisabled(Context context) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "onDisabled: called");
        }
    }

    /**
     * Any other action goes to the superclass, which dispatches the standard callbacks such as
     * onUpdate and onEnabled.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (WIDGET_SENSOR_COMPONENT_UPDATE.equals(action)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
            for (int index = 0; index < appWidgetIds.length; index++) {
                Bundle bundle = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    bundle = appWidgetManager.getAppWidgetOptions(appWidgetIds[index]);
                }
                // Only widgets whose stored "extra_item_id" equals the intent's are redrawn. A
                // widget whose options lack the key gets null back and never matches.
                if (bundle != null && intent.getExtras().getString("extra_item_id", "").equals(bundle.getString("extra_item_id"))) {
                    try {
                        String imageName = intent.getStringExtra("extra_image_name");
                        String imageUrl = intent.getStringExtra("extra_image_url");
                        // The lambda cannot capture the changing loop variable, so the index is
                        // copied into an effectively final local first.
                        int widgetIndex = index;
                        // The redraw runs inside the callback, so it happens only once ImageUtils
                        // hands over the drawable, with the original intent supplying the new name
                        // and value.
                        ImageUtils.getInstance(context).getEntityDrawable(imageName, imageUrl, drawable -> {
                            try {
                                updateAppWidget(context, appWidgetManager, appWidgetIds[widgetIndex], intent, drawable);

                            } catch (Exception e) {
                                Log.e(TAG, "onReceive: exception = " + e.toString());
                                Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception e) {
                        Log.e(TAG, "updateWidgetItem: exception = " + e.toString());
                        e.printStackTrace();
                    }
                }
            }
        } else super.onReceive(context, intent);
    }

    /**
     * Has two paths. If the intent carries an item id equal to this widget's stored id, it saves
     * the new state and draws name, value, image and sizes. If there is no intent or no id, it
     * draws name, value and sizes from the options bundle without an image. An intent whose id
     * does not match draws nothing.
     */
    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                 int appWidgetId, Intent itemInfoIntent, Drawable itemImage) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_sensor);
        Bundle widgetOptions = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            widgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
        }
        boolean updateWidget = false;

        if (itemInfoIntent != null && !TextUtils.isEmpty(itemInfoIntent.getCharSequenceExtra("extra_item_id"))) {
            Bundle bundle = itemInfoIntent.getExtras();
            String itemId = bundle.getString("extra_item_id", "");

            if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                Log.d(TAG, "updateAppWidget: itemId = " + itemId + " bundle id = " + widgetOptions.get("extra_item_id"));
            }
            // On a mismatch updateWidget stays false and the widget keeps what it showed before.
            if (itemId.equals(widgetOptions.get("extra_item_id"))) {
                String itemValue = bundle.getString("extra_item_value", "");
                String itemName = bundle.getString("extra_item_name", "");
                try {
                    // Name and value come from the intent, while id, size and image keys come from
                    // the options, so the saved JSON has the keys onEnabled reads. A failure here
                    // is swallowed and drawing still goes on.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", itemName);
                    jsonObject.put("value", itemValue);
                    jsonObject.put("id", widgetOptions.getString("extra_item_id"));
                    jsonObject.put("size", widgetOptions.getInt("extra_item_text_size"));
                    jsonObject.put("imageName", widgetOptions.getString("extra_image_name"));
                    jsonObject.put("imageLink", widgetOptions.getString("extra_image_url"));

                    // Saving here lets onEnabled rebuild this widget's options later.
                    Utils.setSharedPrefValue(context, "widget_" + appWidgetId, jsonObject.toString());

                } catch (Exception ignored) {
                }

                Bitmap image = Utils.drawableToBitmap(itemImage);

                Intent intent = new Intent(context, BootReceiver.class);
                // Using the item id as the action keeps intents for different items distinct under
                // Intent.filterEquals. With request code 0 and FLAG_UPDATE_CURRENT, intents that
                // differed only in extras would share one PendingIntent, and every widget would
                // broadcast the last item's id.
                intent.setAction(itemId);
                intent.putExtra("extra_item_id", itemId);

                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.switchWidgetLayout, pendingIntent);
                views.setTextViewText(R.id.switchName, itemName);
                views.setTextViewText(R.id.valueView, itemValue);
                if (image != null) {
                    views.setImageViewBitmap(R.id.switchImgView, null);
                    Log.e(TAG, "updateAppWidget: having image for item id = " + itemId + " w = " + image.getWidth() + " h = " + image.getHeight());

                    // The value "locked" or "on" shows the image tinted with color_activated, and
                    // any other value shows it untinted.
                    if (itemValue.equals("locked") || itemValue.equals("on")) {
                        views.setImageViewBitmap(R.id.switchImgView, Utils.tintImage(image, context.getResources().getColor(R.color.color_activated)));
                    } else {
                        views.setImageViewBitmap(R.id.switchImgView, image);
                    }
                } else {
                    Log.e(TAG, "updateAppWidget: no image for item id = " + itemId);
                }

                // Maps the size index 0–4 to label and value sizes in sp; for example, 1 gives
                // 14sp and 12sp. A missing key returns -1, which matches no case and keeps the
                // defaults 18 and 16, the same as index 3.
                int textSize = widgetOptions.getInt("extra_item_text_size", -1);
                int labelSize = 18, valueSize = 16;
                switch (textSize) {
                    case 0:
                        labelSize = 10;
                        valueSize = 8;
                        break;
                    case 1:
                        labelSize = 14;
                        valueSize = 12;
                        break;
                    case 2:
                        labelSize = 16;
                        valueSize = 14;
                        break;
                    case 3:
                        labelSize = 18;
                        valueSize = 16;
                        break;
                    case 4:
                        labelSize = 22;
                        valueSize = 20;
                        break;
                }
                // setTextViewTextSize on RemoteViews needs API 16, so older devices keep the
                // layout's sizes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    views.setTextViewTextSize(R.id.switchName, TypedValue.COMPLEX_UNIT_SP, labelSize);
                    views.setTextViewTextSize(R.id.valueView, TypedValue.COMPLEX_UNIT_SP, valueSize);
                }

                updateWidget = true;

            }
        } else {
            // An empty or missing "extra_item_name" marks a widget with no item set, and it is
            // left untouched.
            if (!TextUtils.isEmpty(widgetOptions.getString("extra_item_name"))) {
                String itemName = widgetOptions.getString("extra_item_name");
                String itemValue = widgetOptions.getString("extra_item_value");
                int textSize = widgetOptions.getInt("extra_item_text_size", -1);

                Intent intent = new Intent(context, BootReceiver.class);
                // Uses the same action and extra as the intent-driven branch, so a tap behaves the
                // same whichever path drew the widget.
                intent.setAction(widgetOptions.get("extra_item_id").toString());
                intent.putExtra("extra_item_id", widgetOptions.get("extra_item_id").toString());

                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.switchWidgetLayout, pendingIntent);
                views.setTextViewText(R.id.switchName, itemName);
                views.setTextViewText(R.id.valueView, itemValue);

                int labelSize = 18, valueSize = 16;
                // Same index-to-sp mapping as the intent-driven branch. Any change should be made
                // to both tables.
                switch (textSize) {
                    case 0:
                        labelSize = 10;
                        valueSize = 8;
                        break;
                    case 1:
                        labelSize = 14;
                        valueSize = 12;
                        break;
                    case 2:
                        labelSize = 16;
                        valueSize = 14;
                        break;
                    case 3:
                        labelSize = 18;
                        valueSize = 16;
                        break;
                    case 4:
                        labelSize = 22;
                        valueSize = 20;
                        break;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    views.setTextViewTextSize(R.id.switchName, TypedValue.COMPLEX_UNIT_SP, labelSize);
                    views.setTextViewTextSize(R.id.valueView, TypedValue.COMPLEX_UNIT_SP, valueSize);
                }
                updateWidget = true;
            }
        }
        // The views are pushed only when one branch filled them in. Pushing the bare layout would
        // wipe out the widget's current content.
        if (updateWidget) {
            try {
                appWidgetManager.updateAppWidget(appWidgetId, views);
            } catch (Exception e) {
                Log.e(TAG, "updateAppWidget: exception = " + e.toString());
                Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        }
    }


}
