/*
 * Shows the server's persistent notifications and lets the user dismiss them or create new ones.
 * retrieveNotificationList asks the ServiceClient for its entity map, keeps the entities whose key
 * starts with "persistent_notification", and installs a fresh adapter on the UI thread. A row's
 * dismiss button sends a "dismiss" service request. The AddNotificationDialog's create button
 * sends a "create" request with the typed title and message. Both result callbacks call
 * retrieveNotificationList whatever the result, so every change is followed by a full reload from
 * the server rather than a local edit.
 */
package com.zenmedor.ariela.fragments;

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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.MarkdownTextView;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;

public class NotificationsFragment extends BaseConfigFragment {

    private static final String TAG = Utils.makeTAG(NotificationsFragment.class);
    private ListView mNotificationList;
    private ServiceClient mClient;
    private AddNotificationDialog mNotificationDialog;

    @Override
    protected void onViewCreated() {
        mNotificationList = findViewById(R.id.notificationList);
        if (mNotificationList != null) {
            mNotificationList.setEmptyView(findViewById(R.id.textViewEmpty));
            mNotificationList.setDivider(null);
        }

        FloatingActionButton fab = findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(view -> createNotification());
        }
        mClient = ServiceClient.getInstance(mActivity);
        retrieveNotificationList();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mNotificationDialog != null && mNotificationDialog.isShowing()) {
            mNotificationDialog.dismiss();
            // Clearing the field lets createNotification build a new dialog instead of reusing a
            // dismissed one.
            mNotificationDialog = null;
        }
    }

    private void createNotification() {
        // Any dialog still showing is closed first, so the field only ever points at the newest
        // dialog.
        if (mNotificationDialog != null && mNotificationDialog.isShowing()) {
            mNotificationDialog.dismiss();
            mNotificationDialog = null;
        }
        mNotificationDialog = new AddNotificationDialog(mActivity);
        mNotificationDialog.show();
    }

    private void retrieveNotificationList() {
        // The callback collects the list but hands it to runOnUiThread, because the adapter must
        // be installed on the main thread.
        mClient.getEntityMap((entitiesMap) -> {
            ArrayList<Entity> list = new ArrayList<>();
            // A null or empty map still leads to initNotificationList with an empty list, so the
            // empty-view text is shown.
            if (entitiesMap == null || entitiesMap.isEmpty()) {
                // no entities
                Log.e(TAG, "onReceivedEntities: null or empty list");
            } else {
                for (String key : entitiesMap.keySet()) {
                    // The check is a plain prefix match: "persistent_notification.abc" is kept and
                    // "sensor.door" is skipped.
                    if (!TextUtils.isEmpty(key) && key.startsWith("persistent_notification")) {
                        list.add(entitiesMap.get(key));
                    }
                }
            }
            runOnUiThread(() -> initNotificationList(list));
        });
    }

    private void dismissNotification(Entity entity) {
        mClient.send(new NotificationDismissRequest(entity), new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean result, byte[] data, boolean compressed) {
                // Refreshes whatever the result, including failure, so the list reflects the server
                // state.
                retrieveNotificationList();
            }
        });
    }

    private void initNotificationList(ArrayList<Entity> entities) {
        // A new adapter replaces the old one on each refresh, so no earlier list is reused.
        NotificationsAdapter mAdapter = new NotificationsAdapter(mActivity, entities);
        mNotificationList.setAdapter(mAdapter);
        mNotificationList.setVisibility(View.VISIBLE);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_notifications_layout;
    }

    public class NotificationsAdapter extends ArrayAdapter<Entity> {

        NotificationsAdapter(Context context, ArrayList<Entity> entities) {
            super(context, 0, entities);
        }

        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Get the data item for this position
            ViewHolder viewHolder;
            // The holder stored in the view's tag spares repeated findViewById calls when ListView
            // recycles a row.
            final Entity modelItem = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                viewHolder = new ViewHolder();

                convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_notifications_item, parent, false);
                viewHolder.mTitle = (convertView.findViewById(R.id.name));
                viewHolder.mMessage = (convertView.findViewById(R.id.message));
                viewHolder.mDismiss = convertView.findViewById(R.id.dismissBtn);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // A row whose entity has no attributes is returned untouched, keeping whatever text
            // the view already held.
            if (modelItem != null && modelItem.attributes == null) {
                Log.e(TAG, "getView: null attributes");
                return convertView;
            }

            if (viewHolder == null) {
                return convertView;
            }
            // A missing title or message leaves that field as it was instead of clearing it.
            if (modelItem != null && modelItem.attributes.has("title") && viewHolder.mTitle != null) {
                viewHolder.mTitle.setText(modelItem.attributes.getString("title"));
            }

            if (modelItem != null && modelItem.attributes.has("message") && viewHolder.mMessage != null) {
                viewHolder.mMessage.setMarkdownText(modelItem.attributes.getString("message"));
            }

            // The listener is set again on each bind so that a recycled row dismisses its current
            // entity.
            viewHolder.mDismiss.setOnClickListener(view -> dismissNotification(modelItem));
            // Return the completed view to render on screen
            return convertView;
        }

        private class ViewHolder {
            TextView mTitle;
            MarkdownTextView mMessage;
            MaterialButton mDismiss;
        }
    }

    private class AddNotificationDialog extends Dialog {

        AddNotificationDialog(@NonNull Context context) {
            super(context);
            // Android requires window features to be requested before setContentView, so this
            // order must stay.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.add_persistent_nofication_dialog);
            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams wlp = window.getAttributes();
                if (wlp != null) {
                    // Centres the dialog, clears the blur-behind flag, and sizes it to full width
                    // and content height.
                    wlp.gravity = Gravity.CENTER;
                    wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
                    window.setAttributes(wlp);
                    getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
            ImageButton close = findViewById(R.id.closeButton);
            close.setOnClickListener(view -> {
                dismiss();
            });
            Button create = findViewById(R.id.createBtn);
            create.setOnClickListener(view -> {
                EditText et = findViewById(R.id.editTitle);
                EditText msg = findViewById(R.id.editMessage);
                // The fields are sent exactly as typed, empty strings included.
                mClient.send(new NotificationCreateRequest(
                        et.getText().toString(), msg.getText().toString()),
                        new IResultRequestListener.Stub() {
                            @Override
                            public void onRequestResult(boolean result, byte[] data, boolean compressed) {
                                retrieveNotificationList();
                            }
                        });
                // The dialog closes as soon as the request is sent. The list refreshes later from
                // the result callback, not here.
                runOnUiThread(this::dismiss);
            });
        }
    }

    private class NotificationDismissRequest extends ServiceRequest {

        NotificationDismissRequest(Entity entity) {
            super("persistent_notification", "dismiss", "");
            // The id is split on dots and the second part becomes notification_id; for example,
            // "persistent_notification.abc" sends "abc".
            this.data.put("notification_id", entity.id.split("\\.")[1]);
        }
    }

    private class NotificationCreateRequest extends ServiceRequest {
        NotificationCreateRequest(String title, String message) {
            super("persistent_notification",
                    "create", "");
            this.data.put("title", title);
            this.data.put("message", message);
        }

    }
}
