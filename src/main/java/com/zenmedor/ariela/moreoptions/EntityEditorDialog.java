/*
 * Edits an entity's friendly name, icon and picture, and posts them as a customization to the
 * configured server. The constructor fills the three fields from the entity, shows its current
 * icon, and previews a new icon when an editor action fires on the icon field. Save copies the
 * field values into the caller's JSON object and enqueues a POST. The dialog then closes without
 * waiting for the reply; failures are reported later with a toast on the main thread.
 */
package com.zenmedor.ariela.moreoptions;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.common.ApiHTTPClient;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class EntityEditorDialog extends Dialog {
    private static final String TAG = Utils.makeTAG(EntityEditorDialog.class);
    private Context mContext;
    /**
     * Supplied by the caller and changed in place by saveEntityData, so the caller's object also
     * holds the edited values afterwards.
     */
    private JSONObject mData;
    private TextInputEditText mIconEdit;
    private TextInputEditText mPictureEdit;
    private TextInputEditText mTitleEdit;
    private Entity mEntity;
    private ImageView mLogo;

    public EntityEditorDialog(Context context, Entity entity, JSONObject data) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_entity_editor);
        this.mEntity = entity;
        this.mData = data;
        this.mContext = context;
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(lp);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        ImageButton closeBtn = findViewById(R.id.closeButton);
        closeBtn.setOnClickListener(view -> dismiss());

        Button cancelButton = findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(view -> dismiss());

        mTitleEdit = findViewById(R.id.editTitle);
        // The entity must be non-null; its attributes supply the optional icon and picture values.
        mTitleEdit.setText(mEntity.getFriendlyName());

        mIconEdit = findViewById(R.id.editIcon);
        if (mEntity.attributes.has("icon")) {
            mIconEdit.setText(mEntity.attributes.getString("icon"));
        }
        mPictureEdit = findViewById(R.id.editPicture);
        if (mEntity.attributes.has("entity_picture")) {
            mPictureEdit.setText(mEntity.attributes.getString("entity_picture"));
        }

        Button saveButton = findViewById(R.id.btnSave);
        saveButton.setOnClickListener(view -> {
            // The request is only enqueued, so dismissing right after does not cancel it or wait
            // for the reply.
            saveEntityData();
            dismiss();
        });

        mLogo = findViewById(R.id.itemLogo);
        retrieveEntityIcon();

        mIconEdit.setOnEditorActionListener((v, actionId, event) -> {
            // The preview is cleared on every editor action, including ones that are not DONE or
            // IME_NULL.
            mLogo.setImageDrawable(null);
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_NULL) {
                try {
                    // Drops the first four characters of the text, so "mdi:lamp" gives "lamp".
                    // Text shorter than four characters throws here, and the outer catch logs it.
                    String iconName = mIconEdit.getText().toString().substring(4);
                    String link = ImageUtils.getInstance(mContext).getMDIImageLink(mIconEdit.getText().toString());
                    try {
                        ImageUtils.getInstance(mContext).getEntityDrawable(iconName, link, drawable -> {
                            if (drawable != null) {
                                // Posting to the view's queue sets the image on the UI thread; a
                                // null drawable leaves the preview empty.
                                mLogo.post(() -> mLogo.setImageDrawable(drawable));
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "icon edit exception = " + ex.toString());
                }
            }
            // Returning false leaves the action unconsumed, so the default IME handling still
            // runs.
            return false;
        });
    }

    private void retrieveEntityIcon() {
        try {
            // A null drawable keeps whatever the logo view already shows.
            ImageUtils.getInstance(mContext).getEntityDrawable(mContext, mEntity, drawable -> {
                if (drawable == null) {
                    return;
                }
                mLogo.setImageDrawable(drawable);
            });
        } catch (Exception e) {
            Log.e(TAG, "updateViews: exception = " + e.toString());
        }
    }

    private void showFailedSaveEntityInfo() {
        Toast.makeText(mContext, R.string.message_toast_failed_to_save_entity_info, Toast.LENGTH_LONG).show();
    }


    /**
     * This function calls the HA API to save the customization of the entity
     */
    private void saveEntityData() {
        try {
            // The body sent is mData without these two keys, plus the three edited fields.
            mData.remove("global");
            mData.remove("local");
            // The Editable values are stored as objects, and org.json writes them out as their
            // text when mData.toString() builds the body.
            mData.put("entity_picture", mPictureEdit.getText());
            mData.put("friendly_name", mTitleEdit.getText());
            mData.put("icon", mIconEdit.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String url = Utils.getServerURL(mContext);
            // A missing or empty server URL shows the failure toast and sends nothing.
            if (TextUtils.isEmpty(url)) {
                showFailedSaveEntityInfo();
                return;
            }
            // For example, "<server>" and an id of "light.kitchen" give
            // "<server>/api/config/customize/config/light.kitchen".
            url += "/api/config/customize/config/" + mEntity.id;
            // This flag chooses the header. When false, the stored value goes in x-ha-access; when
            // true, the same value is sent as a Bearer token in Authorization.
            boolean hasAccess = Utils.getSharedBooleanValue(mContext, "has_server_token_access", false);
            OkHttpClient client = ApiHTTPClient.getHTTPClient(mContext);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), mData.toString());
            Request.Builder builder = new Request.Builder().url(url).post(body);
            String password = Utils.getSharedStringValue(mContext, "ha_server_password_key", "");
            if (!hasAccess) {
                builder.addHeader("x-ha-access", password);
            } else {
                builder.addHeader("Authorization", "Bearer " + password);
            }
            try {
                // enqueue returns at once; the callbacks below run later on OkHttp's threads.
                client.newCall(builder.build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // callbacks run on a background thread; toasts need the main thread
                        new Handler(Looper.getMainLooper()).post(EntityEditorDialog.this::showFailedSaveEntityInfo);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // An error status shows the failure toast; the body is drained and
                        // closed, and the text is only logged in debug builds.
                        if (!response.isSuccessful()) {
                            new Handler(Looper.getMainLooper()).post(EntityEditorDialog.this::showFailedSaveEntityInfo);
                        }
                        // The body is read in chunks of up to 8192 bytes until read returns -1,
                        // which ends the loop.
                        InputStream inputStream = response.body().byteStream();
                        StringBuilder textBuilder = new StringBuilder();
                        byte[] data = new byte[8192];
                        while (true) {
                            int read = inputStream.read(data);
                            if (read != -1) {
                                textBuilder.append(new String(data, 0, read));
                            } else {
                                inputStream.close();
                                String message = textBuilder.toString();
                                if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                                    Log.d(EntityEditorDialog.TAG, "onResponse: message = " + message);
                                    return;
                                }
                                return;
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // Covers exceptions thrown while enqueuing; both catches show the toast directly
                // on the calling thread.
                e.printStackTrace();
                showFailedSaveEntityInfo();
            }
        } catch (Exception e) {
            Log.e(TAG, "saveEntityData: exception = " + e.toString());
            showFailedSaveEntityInfo();
        }
    }
}
