/*
 * Keeps one persistent status notification for the service. Its title is the websocket state and
 * its text is the server URL, and its expanded view holds up to five entities listed in the shared
 * setting setting_notification_entities. Connection callbacks rebuild the RemoteViews and the
 * builder through sendNotification, which then calls updateNotification to refill the slots.
 * Entity updates refresh only the matching slot through updateNotificationEntity. These methods
 * share the expanded view and whichever builder the API level chose, and every change reposts
 * under NOTIFICATION_TAG. Icons load asynchronously and repost again when ready, and cleanup
 * cancels the notification and leaves the foreground state.
 */
package com.zenmedor.arielacore.service.addons;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.afollestad.ason.Ason;
import com.zenmedor.arielacore.R;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.api.results.EventResult;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.ArielaService;
import com.zenmedor.arielacore.service.ArielaStateMachine;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationAddon extends AbstractAddon {
    private static final String TAG = Utils.makeTAG(NotificationAddon.class);

    /**
     * sendNotification sets the compat builder only below API 26 and the platform builder only
     * from API 26 on. Each repost checks the platform builder first, and both stay null until a
     * build has reached that step.
     */
    private NotificationCompat.Builder mNotificationBuilder = null;
    private Notification.Builder mNotificationBuilderO = null;
    /**
     * Notification id shared by notify, cancel and startForeground, so every repost replaces the
     * same notification instead of adding another.
     */
    private static final int NOTIFICATION_TAG = 16661;
    /**
     * Replaced on each sendNotification and then changed in place by the slot updates and the icon
     * callback. The builder holds this object, so building the builder again shows those changes.
     */
    private RemoteViews notificationLayoutExpanded;

    public NotificationAddon(ArielaStateMachine service) {
        super(service);
        // Posts the "Connected" notification right away, so the notification, and from API 26 the
        // foreground state, exist as soon as the addon is built.
        onWebsocketConnected();
    }

    /**
     * Returns false on a wear build and for any context that is not an ArielaService. From there
     * the answer depends on the API level: always true from API 26, otherwise only when
     * notifications are enabled for the app.
     */
    public static boolean canCreate(Context context) {
        if (Utils.getWearBuild(context)) {
            Log.e(TAG, "canCreate: wear app not supported");
            return false;
        }

        if (!(context instanceof ArielaService)) {
            Log.e(TAG, "canCreate: allowing notification addon only if created by ArielaService");
            return false;
        }

        // From API 26 the user's notification setting is not checked; on these versions the
        // notification is also the one passed to startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return true;
        } else {
            boolean notificationEnabled = Utils.isNotificationEnabled(context);
            if (Utils.DEBUG) Log.d(TAG, "canCreate: notifications = " + notificationEnabled);
            return notificationEnabled;
        }
    }

    @Override
    public void cleanup() {
        if (Utils.DEBUG) Log.d(TAG, "cleanup: called");
        // Cancels the notification by id first, then leaves the foreground state and removes its
        // notification. If the context is not an ArielaService, the cast throws and the exception
        // is only logged.
        NotificationManager notificationManager =
                (NotificationManager) mService.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_TAG);
        }
        try {
            ((ArielaService) mService.getContext()).stopForeground(true);
        }
        catch (Exception ex) {Log.e(TAG, "cleanup: exception = " + ex.toString());}
    }

    @Override
    public void onWebsocketConnected() {
        // The server URL becomes the content text and the state word becomes the title. Each call
        // rebuilds the whole notification from scratch.
        sendNotification(Utils.getServerURL(mService.getContext()), "Connected");
    }

    @Override
    public void onWebsocketDisconnected() {
        sendNotification(Utils.getServerURL(mService.getContext()), "Disconnected");
    }

    @Override
    public synchronized void onEntityUpdated(String entity) {
        // Any failure while parsing or refreshing is logged here and never reaches the caller.
        try {
            Entity e = Ason.deserialize(new Ason(entity), EventResult.class).event.data.new_state;
            if (e == null) {
                return;
            }
            e.applyType();

            try {
                // The setting is a JSON array of entity ids in slot order. A missing or empty
                // string means nothing is configured, and the notification is left as it is.
                String list_entities = Utils.getSharedStringValue(mService.getContext(), "setting_notification_entities", "");

                if (!TextUtils.isEmpty(list_entities)) {
                    JSONArray arr = new JSONArray(list_entities);
                    if (arr.length() != 0) {
                        // The array index is the slot. If the updated id is third in the list,
                        // slot 2 (the entity3 views) is refreshed. The slot reloads the entity
                        // from the service by id rather than using the parsed one, and only the
                        // first matching index is handled.
                        for (int i = 0; i < arr.length(); ++i) {
                            if (e.id.equals(arr.getString(i))) {
                                updateNotificationEntity(i, arr.getString(i));
                                return;
                            }
                        }
                    } else {
                        // An empty array shows the no_content view in place of the slots and
                        // reposts, the same as updateNotification does for that case.
                        Log.e(TAG, "onEntitiesAvailable: no items");
                        notificationLayoutExpanded.setViewVisibility(R.id.content, View.GONE);
                        notificationLayoutExpanded.setViewVisibility(R.id.no_content, View.VISIBLE);
                        if (mNotificationBuilderO != null) {
                            NotificationManager notificationManager =
                                    (NotificationManager) mService.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                            if (notificationManager != null &&
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                notificationManager.notify(NOTIFICATION_TAG, mNotificationBuilderO.build());
                            }
                        } else if (mNotificationBuilder != null) {
                            NotificationManager notificationManager =
                                    (NotificationManager) mService.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                            if (notificationManager != null) {
                                notificationManager.notify(NOTIFICATION_TAG, mNotificationBuilder.build());
                            }
                        }
                    }
                }
            } catch (JSONException jsonEx) {Log.e(TAG, "onEntitiesAvailable: exception = " + jsonEx.toString());}
        } catch (Exception ex) {Log.e(TAG, "onEntityUpdated: exception = " + ex.toString());}
    }

    @Override
    public void onEntitiesAvailable() {
        // Refills all five slots once the service can resolve entities by id.
        updateNotification();
    }

    @Override
    public void onActionsExecuteFinished() { }

    @Override
    public String getTAG() {
        return TAG;
    }

    /**
     * Builds fresh small and expanded RemoteViews, a channel on API 26+, and a builder for the
     * current API level. It then posts the notification, or makes it the foreground one, and fills
     * the slots through updateNotification. message becomes the content text and state the title.
     */
    private synchronized void sendNotification(String message, String state) {
        if (Utils.DEBUG) Log.d(TAG, "sendNotification: message = " + message + " title = " + state);
        NotificationManager notificationManager =
                (NotificationManager) mService.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            Log.e(TAG, "sendNotification: null notification service");
            return;
        }

        // New RemoteViews drop every slot's previous content, which is why updateNotification has
        // to run at the end of both branches.
        RemoteViews notificationLayout = new RemoteViews(getContext().getPackageName(), R.layout.notification_sensors_small);
        notificationLayoutExpanded = new RemoteViews(getContext().getPackageName(), R.layout.notification_sensors_big);
        // Text color follows the night-mode setting: white when it is on, gray otherwise. The slot
        // names and the default icon tint use the same rule.
        notificationLayout.setTextColor(R.id.textView, Utils.getNightModeEnabled(mService.getContext()) ? Color.WHITE : Color.GRAY);
        notificationLayoutExpanded.setTextColor(R.id.errorMsg, Utils.getNightModeEnabled(mService.getContext()) ? Color.WHITE : Color.GRAY);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    "Ariela",
                    mService.getContext().getString(R.string.default_notification_channel_id),
                    NotificationManager.IMPORTANCE_NONE
            );
            // Creating a channel whose id already exists does not fail, so this is safe to run on
            // every rebuild. The id must match the one passed to both builders below.
            notificationManager.createNotificationChannel(serviceChannel);
        }

        // Removes the previous notification before the rebuilt one is posted under the same id.
        notificationManager.cancel(NOTIFICATION_TAG);
        ComponentName componentName = new ComponentName(mService.getContext().getPackageName(), "com.zenmedor.ariela.DashboardActivity");
        Intent intent1 = new Intent();
        intent1.setComponent(componentName);
        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // A tap opens the dashboard activity named above by class name, in a new task with the old
        // one cleared.
        PendingIntent pendingIntent = PendingIntent.getActivity(mService.getContext(), 0, intent1, 0);

        // Below API 26 the compat builder is posted with notify at minimum priority, and the
        // service is started without startForeground.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mNotificationBuilder =
                    new NotificationCompat.Builder(mService.getContext(), "Ariela")
                            .setSmallIcon(R.drawable.ariela_logo_grayscale)
                            .setContentTitle(state).setContentText(message)
                            .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                            .setCustomContentView(notificationLayout)
                            .setCustomBigContentView(notificationLayoutExpanded)
                            .setOnlyAlertOnce(true)
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(false)
                            .setSound(notification);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mNotificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
            }

            notificationManager.notify(NOTIFICATION_TAG, mNotificationBuilder.build());

            mService.getContext().startService(new Intent(mService.getContext(), ArielaService.class));
            updateNotification();
        } else {
            // From API 26 the platform builder is ongoing and marked as a service notification. It
            // is shown through startForeground rather than notify.
            mNotificationBuilderO = new Notification.Builder(mService.getContext(), "Ariela")
                                .setSmallIcon(R.drawable.ariela_logo_grayscale)
                                .setContentTitle(state).setContentText(message)
                                .setContentIntent(pendingIntent)
                                .setOngoing(true)
                                .setStyle(new Notification.DecoratedCustomViewStyle())
                                .setCustomContentView(notificationLayout)
                                .setCustomBigContentView(notificationLayoutExpanded)
                                .setOnlyAlertOnce(true)
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .setAutoCancel(false);
            // In night mode the notification is also colorized with a black background.
            if (Utils.getNightModeEnabled(mService.getContext())) {
                mNotificationBuilderO.setColorized(true).setColor(Color.BLACK);
            }
            ArielaService service = ((ArielaService) mService.getContext());
            // startForeground follows startForegroundService at once, using the same notification
            // id.
            service.startForegroundService(new Intent(mService.getContext(), ArielaService.class));
            service.startForeground(NOTIFICATION_TAG, mNotificationBuilderO.build());

            updateNotification();
        }
    }

    /**
     * Returns early when the setting is empty and prints the stack trace when it is not a valid
     * array. Otherwise all five slots are updated in order. For example, with two ids, slots 0 and
     * 1 load those entities and slots 2 to 4 get an empty id. Each slot update reposts, so one
     * refresh posts the notification five times.
     */
    private synchronized void updateNotification() {
        String list_entities = Utils.getSharedStringValue(mService.getContext(), "setting_notification_entities", "");
        if (TextUtils.isEmpty(list_entities)) {
            return;
        }
        try {
            JSONArray arr = new JSONArray(list_entities);
            if (arr.length() == 0) {
                notificationLayoutExpanded.setViewVisibility(R.id.content, View.GONE);
                notificationLayoutExpanded.setViewVisibility(R.id.no_content, View.VISIBLE);
                if (mNotificationBuilderO != null) {
                    NotificationManager notificationManager =
                            (NotificationManager) mService.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        notificationManager.notify(NOTIFICATION_TAG, mNotificationBuilderO.build());
                    }
                } else if (mNotificationBuilder != null) {
                    NotificationManager notificationManager =
                            (NotificationManager) mService.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        notificationManager.notify(NOTIFICATION_TAG, mNotificationBuilder.build());
                    }
                }
            } else {
                // the expanded layout has five entity slots; unused ones are hidden
                for (int i = 0; i < 5; ++i) {
                    if (i < arr.length()) {
                        updateNotificationEntity(i, arr.getString(i));
                    } else {
                        updateNotificationEntity(i, "");
                    }
                }
            }
        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        }
    }

    /**
     * Resolves the id through the service, where an empty id gives null, and maps pos 0 to 4 onto
     * the entity1 to entity5 views. It shows or hides that slot and reposts. A found entity also
     * gets a tap broadcast, its text, a tint and an asynchronous icon load.
     */
    private synchronized void updateNotificationEntity(int pos, String entityId) {
        int imageId;
        int parent;
        int textID;
        Entity mEntity;
        if (!TextUtils.isEmpty(entityId)) {
            mEntity = mService.getEntityByID(entityId);
        } else {
            mEntity = null;
        }

        // A missing entity is only logged; its slot is hidden below.
        if (mEntity == null) {
            Log.e(TAG, "updateNotificationEntity: failed to retrieve entity = " + entityId);
        }

        switch(pos) {
            case 4:
                imageId = R.id.entity5Image;
                parent = R.id.entity5;
                textID = R.id.entity5Name;
                break;
            case 3:
                imageId = R.id.entity4Image;
                parent = R.id.entity4;
                textID = R.id.entity4Name;
                break;
            case 2:
                imageId = R.id.entity3Image;
                parent = R.id.entity3;
                textID = R.id.entity3Name;
                break;
            case 1:
                imageId = R.id.entity2Image;
                parent = R.id.entity2;
                textID = R.id.entity2Name;
                break;
            case 0:
                imageId = R.id.entity1Image;
                parent = R.id.entity1;
                textID = R.id.entity1Name;
                break;
            // Any pos outside 0 to 4 leaves the image, parent and text ids at -1.
            default:
                imageId = -1;
                parent = -1;
                textID = -1;
                break;
        }

        if (Utils.DEBUG) Log.d(TAG, "updateNotificationEntity: imageId = " + imageId + " parent = " + parent +
                                              " pos = " + pos + " entityId = " + entityId);
        notificationLayoutExpanded.setViewVisibility(parent, mEntity == null ? View.GONE : View.VISIBLE);
        // Updating any slot switches the expanded view from no_content to content, even when this
        // particular slot ends up hidden.
        notificationLayoutExpanded.setViewVisibility(R.id.content, View.VISIBLE);
        notificationLayoutExpanded.setViewVisibility(R.id.no_content, View.GONE);
        if (mEntity != null) {
            Intent intent = new Intent();
            intent.setClassName(mService.getContext().getPackageName(), "com.zenmedor.ariela.service.receivers.BootReceiver");
            // Using the entity id as the action keeps each slot's PendingIntent distinct. Intents
            // that differ only in extras match the same PendingIntent for request code 0, and
            // FLAG_UPDATE_CURRENT would then overwrite the other slots' extra_item_id.
            intent.setAction(entityId);
            intent.putExtra("extra_item_id", entityId);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationLayoutExpanded.setOnClickPendingIntent(parent,
                    pendingIntent);
            // This setting picks the formatted state over the friendly name as the slot text; both
            // use the night-mode text color.
            if (Utils.getSharedBooleanValue(mService.getContext(), "setting_notification_entity_value", false)) {
                notificationLayoutExpanded.setTextViewText(textID, Utils.getEntityFormattedState(mEntity));
                notificationLayoutExpanded.setTextColor(textID, Utils.getNightModeEnabled(mService.getContext()) ? Color.WHITE : Color.GRAY);
            } else {
                notificationLayoutExpanded.setTextViewText(textID, mEntity.getFriendlyName());
                notificationLayoutExpanded.setTextColor(textID, Utils.getNightModeEnabled(mService.getContext()) ? Color.WHITE : Color.GRAY);
            }
            // The tint is set now from the current state and again in the icon callback, so it
            // holds both before and after the bitmap arrives.
            int colorFilterID = getColorFilter(mEntity);

            notificationLayoutExpanded.setInt(imageId, "setColorFilter", colorFilterID);
            retrieveEntityImage(mEntity, imageId);
        }
        // Reposts with whichever builder exists. If neither exists yet, the view changes only
        // appear at the next post.
        if (mNotificationBuilderO != null) {
            NotificationManager notificationManager =
                    (NotificationManager) mService.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        notificationManager.notify(NOTIFICATION_TAG, mNotificationBuilderO.build());
                    }
                } catch (Exception ex) {Log.e(TAG, "updateNotificationEntity: exception = " + ex.toString());}
            }
        } else if (mNotificationBuilder != null) {
            NotificationManager notificationManager =
                    (NotificationManager) mService.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                try {
                    notificationManager.notify(NOTIFICATION_TAG, mNotificationBuilder.build());
                } catch (Exception ex) {Log.e(TAG, "updateNotificationEntity: exception = " + ex.toString());}
            }
        }
    }

    /**
     * Fits the bitmap inside w by h while keeping its aspect ratio, using the smaller of the two
     * ratios and truncating the result. For example, 96x64 into 48x48 gives scale 0.5 and a 48x32
     * result, and 24x24 is scaled up by 2 to 48x48. A null source returns null.
     */
    private static Bitmap scaleBitmap(Bitmap src, int w, int h) {
        if (src == null) {
            Log.e(TAG, "scaleBitmap: input src is null");
            return null;
        }
        double scale = Math.min((double)w/(double)src.getWidth(), (double)h/(double)src.getHeight());

        return Bitmap.createScaledBitmap(src, (int)(scale * src.getWidth()), (int)(scale * src.getHeight()), false);
    }

    /**
     * Sets the entity's default icon before asking ImageUtils for its drawable. The callback
     * scales the drawable into a 48x48 box, puts it into the slot's image view, reapplies the tint
     * and reposts. Only exceptions thrown while starting the request are caught here.
     */
    private void retrieveEntityImage(final Entity e, final int imageId) {
        try {
            HassUtils.applyDefaultIcon(e);
            ImageUtils.getInstance(getContext()).getEntityDrawable(mService.getContext(), e, d -> {
                if (d == null) {
                    Log.e(TAG, "retrieveEntityImage: null drawable for " + e.id);
                    return;
                }
                // The drawable is assumed to be a BitmapDrawable. Any other type throws inside the
                // callback, outside this method's try block. The callback comes on the main thread
                // while the websocket thread may be building the same notification.
                synchronized (NotificationAddon.this) {
                Bitmap b = scaleBitmap(((BitmapDrawable)d).getBitmap(), 48, 48);
                notificationLayoutExpanded.setImageViewBitmap(imageId, b);
                int colorFilterID = getColorFilter(e);
                notificationLayoutExpanded.setInt(imageId, "setColorFilter", colorFilterID);
                if (mNotificationBuilderO != null) {
                    NotificationManager notificationManager =
                            (NotificationManager) mService.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        notificationManager.notify(NOTIFICATION_TAG, mNotificationBuilderO.build());
                    }
                } else if (mNotificationBuilder != null) {
                    NotificationManager notificationManager =
                            (NotificationManager) mService.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        notificationManager.notify(NOTIFICATION_TAG, mNotificationBuilder.build());
                    }
                }
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "retrieveEntityImage: exception = " + ex.toString());
        }
    }

    /**
     * Starts from the night-mode tint: white when night mode is on, gray otherwise. That value is
     * returned unchanged for a null entity or any type other than SWITCH or SENSOR.
     */
    private int getColorFilter(final Entity e) {
        int colorFilterID = Utils.getNightModeEnabled(mService.getContext()) ? Color.WHITE : Color.GRAY;
        if (e == null) {
            return colorFilterID;
        }
        // switches and sensors with a default icon are tinted red while on
        if (e.type == EntityType.SWITCH ||
                e.type == EntityType.SENSOR) {
            // "On" means the current state string equals HassUtils.getOnState(e, true) exactly.
            // For example, a switch with the default icon in that state returns Color.RED, while
            // one with a custom icon keeps white or gray.
            boolean colorOn = e.getCurrentState().equals(HassUtils.getOnState(
                    e, true));
            if (e.hasDefaultIcon()) {
                if (colorOn) {
                    colorFilterID = Color.RED;
                }
            }
        }

        return colorFilterID;
    }
}
