/*
 * Edits one dashboard view, chosen by its position in the Lovelace config. The settings tab holds
 * the title, icon, path and background, the badges tab holds the view's badges, and a checkbox
 * sets a local hide flag. The constructor wires the UI, then asks the service client for the whole
 * config. When it arrives, the view's object and the full config are stored and the fields and
 * badge list are filled on the main thread. Save writes the fields into the view object and sends
 * the full config. Delete removes the view from the views array and sends it. Badges are added
 * through EntityChooserDialog and removed from their rows.
 */
package com.zenmedor.ariela.moreoptions;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.LovelaceSaveRequest;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LovelaceViewEditorDialog extends Dialog {
    private static final String TAG = Utils.makeTAG(LovelaceViewEditorDialog.class);
    /**
     * Indexes the config's "views" array and also keys the locally stored hide flag for this view.
     */
    private int mViewPosition;
    private Context mContext;
    private JSONObject mLovelaceConfig;
    private JSONObject mViewConfig;

    // layout_lovelace_view_editor.xml
    private EditText mEditTitle;
    private EditText mEditIcon;
    private EditText mEditURLPath;
    private EditText mEditBackground;

    private ImageButton mAddButton;
    private EntitiesAdapter mBadgesAdapter;
    private ServiceClient mClient;
    /**
     * Holds only the badge ids that resolve to a known entity, so it can be shorter than the JSON
     * badges array.
     */
    private ArrayList<Entity> mBadgesList;
    private ListView mListView;

    public LovelaceViewEditorDialog(int viewPosition, Context mContext) {
        super(mContext);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_lovelace_view_editor);

        this.mContext = mContext;
        this.mViewPosition = viewPosition;

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(lp);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        mClient = ServiceClient.getInstance(mContext);
        LinearLayout layoutSettings = findViewById(R.id.layoutSettings);
        LinearLayout layoutBadges = findViewById(R.id.layoutBadges);

        ImageButton closeBtn = findViewById(R.id.closeButton);
        closeBtn.setOnClickListener(view -> dismiss());

        Button cancelButton = findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(view -> dismiss());

        Button btnSettings = findViewById(R.id.btnSettings);
        // mAddButton is assigned further down; these lambdas only read it when clicked, after the
        // constructor has finished.
        btnSettings.setOnClickListener(view -> {
            layoutBadges.setVisibility(View.GONE);
            layoutSettings.setVisibility(View.VISIBLE);
            mAddButton.setVisibility(View.GONE);
        });

        Button btnBadges = findViewById(R.id.btnBadges);
        btnBadges.setOnClickListener(view -> {
            layoutBadges.setVisibility(View.VISIBLE);
            layoutSettings.setVisibility(View.GONE);
            mAddButton.setVisibility(View.VISIBLE);
        });

        // The dialog opens on the settings tab, with the add button hidden until the badges tab is
        // chosen.
        layoutBadges.setVisibility(View.GONE);
        layoutSettings.setVisibility(View.VISIBLE);

        mAddButton = findViewById(R.id.addButton);
        mAddButton.setVisibility(View.GONE);
        mAddButton.setOnClickListener(view -> {
            // mBadgesAdapter stays null until initBadgesUI has run, so the add button does nothing
            // before the config has loaded.
            if (mViewConfig == null || mBadgesAdapter == null) {
                return;
            }
            EntityChooserDialog entityChooserDialog = new EntityChooserDialog(mContext, (selectedEntity) -> {
                JSONArray badges = null;
                // A missing "badges" key, or one that is not an array, leads to a new empty array.
                if (mViewConfig.has("badges")) {
                    try {
                        badges = mViewConfig.getJSONArray("badges");
                    } catch (JSONException e) {
                        Log.e(TAG, "EntitySelectedListener: failed to retrieve badges");
                    }
                }
                if (badges == null) {
                    badges = new JSONArray();
                }
                // New badges are stored as plain entity-id strings; the remove handler also
                // matches object entries.
                badges.put(selectedEntity.id);
                try {
                    mViewConfig.put("badges", badges);
                    // mBadgesList is kept in step with the JSON array.
                    mBadgesList.add(selectedEntity);
                    mBadgesAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    Log.e(TAG, "EntitySelectedListener: failed to add badge");
                }
            });
            entityChooserDialog.show();
        });

        mEditBackground = findViewById(R.id.editBackground);
        mEditIcon = findViewById(R.id.editIcon);
        mEditTitle = findViewById(R.id.editTitle);
        mEditURLPath = findViewById(R.id.editURLPath);

        mClient.getLovelaceConfig(lovelaceConfig -> {
            if (lovelaceConfig == null) {
                Log.e(TAG, "onReceivedLovelaceConfig: null lovelace config");
                // Both failure paths close the dialog through a main-thread post.
                runOnUIThread(this::dismiss);
                return;
            }
            JSONObject config = HassUtils.getViewByPosition(viewPosition, lovelaceConfig);
            if (config == null) {
                Log.e(TAG, "onReceivedLovelaceConfig: failed to extract groups");
                runOnUIThread(this::dismiss);
                return;
            }
            // Until this point mViewConfig and mLovelaceConfig are null, so save, delete and add do
            // nothing.
            mViewConfig = config;
            mLovelaceConfig = lovelaceConfig;
            runOnUIThread(() -> {
                initSettingsUI(config);
                initBadgesUI();
            });
        });

        final CheckBox checkBoxViewVisible = findViewById(R.id.checkBoxViewVisible);
        // The box is checked when the view is not enabled, so checked means hidden.
        checkBoxViewVisible.setChecked(!Utils.isViewIndexEnabled(mContext, mViewPosition));

        Button saveButton = findViewById(R.id.btnSave);
        saveButton.setOnClickListener(view -> {
            if (mViewConfig == null || mLovelaceConfig == null) {
                return;
            }
            try {
                mViewConfig.put("icon", mEditIcon.getText());
                mViewConfig.put("title", mEditTitle.getText());
                mViewConfig.put("path", mEditURLPath.getText());
                // The checkbox state is stored as the disabled flag, which matches how it was read
                // above.
                Utils.setViewIndexDisabled(mContext, mViewPosition, checkBoxViewVisible.isChecked());
                // For example, "bg.png" is stored as url("bg.png"), text already starting with
                // url( is stored unchanged, and empty text becomes url("").
                if (mEditBackground.getText().toString().startsWith("url(")) {
                    mViewConfig.put("background", mEditBackground.getText());
                } else {
                    mViewConfig.put("background", "url(\"" + mEditBackground.getText() + "\")");
                }
                // No callback is passed, so the dialog closes without learning whether the save
                // succeeded.
                mClient.send(new LovelaceSaveRequest(mLovelaceConfig), null);
            } catch (JSONException e) {
                // On a JSONException the remaining puts and the send are skipped, but the dialog
                // is still dismissed.
                Log.e(TAG, "OnClickListener: exception = " + e.toString());
            }
            dismiss();
        });

        ImageButton deleteButton = findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener((view) -> {
            if (mLovelaceConfig == null) {
                return;
            }
            // The full config is sent even when removeViewFromConfig removed nothing.
            removeViewFromConfig();
            mClient.send(new LovelaceSaveRequest(mLovelaceConfig), null);
            dismiss();
        });

        mListView = findViewById(R.id.listView);
    }

    private void initBadgesUI() {
        // Ids are read from the whole config at mViewPosition, and ids with no matching entity in
        // the client are skipped.
        List<String> badgesIds = HassUtils.getViewLovelaceBadges(mViewPosition, mLovelaceConfig);
        // The same list object is kept because the adapter holds it; clearing and refilling it
        // lets notifyDataSetChanged show the new contents.
        if (mBadgesList == null) {
            mBadgesList = new ArrayList<>();
        } else {
            mBadgesList.clear();
        }
        if (badgesIds == null || badgesIds.isEmpty()) {
            Log.e(TAG, "initBadges: null or empty badges list");
        } else {
            for (String badgeId : badgesIds) {
                Entity badge = mClient.getEntityById(badgeId);
                if (badge != null) {
                    mBadgesList.add(badge);
                }
            }
        }
        // The adapter is created once and bound to mListView; later calls only refresh it.
        if (mBadgesAdapter == null) {
            mBadgesAdapter = new EntitiesAdapter(mContext, mBadgesList);
            mListView.setAdapter(mBadgesAdapter);
        } else {
            mBadgesAdapter.notifyDataSetChanged();
        }
    }

    private void removeViewFromConfig() {
        try {
            JSONArray views = mLovelaceConfig.getJSONArray("views");
            // An out-of-range position changes nothing. JSONArray.remove needs API 19, so on older
            // devices the views array is left as it is.
            if (mViewPosition >= 0 && mViewPosition < views.length()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    views.remove(mViewPosition);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "removeViewFromConfig: exception = " + e.toString());
        }
    }

    private void initSettingsUI(JSONObject config) {
        try {
            // Keys that are absent leave their field empty; a JSONException stops filling the
            // remaining fields.
            if (config.has("title")) {
                mEditTitle.setText(config.getString("title"));
            }
            if (config.has("icon")) {
                mEditIcon.setText(config.getString("icon"));
            }
            if (config.has("path")) {
                mEditURLPath.setText(config.getString("path"));
            }
            if (config.has("background")) {
                mEditBackground.setText(config.getString("background"));
            }
        } catch (JSONException e) {
            Log.e(TAG, "initSettingsUI: exception = " + e.toString());
        }
    }

    private void runOnUIThread(Runnable task) {
        // Each call posts to the main looper, so work from a background callback can safely touch
        // views.
        new Handler(Looper.getMainLooper()).post(task);
    }

    public class EntitiesAdapter extends ArrayAdapter<Entity> {

        EntitiesAdapter(Context context, ArrayList<Entity> listOfEntities) {
            super(context, 0, listOfEntities);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Entity entity = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_widget_item, parent, false);
            }
            TextView name = convertView.findViewById(R.id.textViewName);
            TextView value = convertView.findViewById(R.id.textviewValue);

            // Lookup view for data population
            ImageView image = convertView.findViewById(R.id.imageLogo);

            ImageButton remove = convertView.findViewById(R.id.removeBtn);
            // Badge rows show the remove button, which the chooser dialog hides on the same row
            // layout.
            remove.setVisibility(View.VISIBLE);
            value.setText(Utils.getEntityFormattedState(entity, mContext));
            value.setVisibility(View.VISIBLE);

            // Assumes a non-null entity; initBadgesUI only adds entities it found.
            name.setText(entity.getFriendlyName());
            HassUtils.applyDefaultIcon(entity);
            try {
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity, image::setImageDrawable);
            } catch (Exception e) {
                e.printStackTrace();
            }
            remove.setOnClickListener(view -> {
                // The captured position indexes mBadgesList only; unknown ids have no row, so the
                // badge is found in the badges array by the row's entity id.
                mBadgesList.remove(position);
                mBadgesAdapter.notifyDataSetChanged();
                JSONArray badges = mViewConfig.optJSONArray("badges");
                for (int i = 0; badges != null && i < badges.length(); i++) {
                    JSONObject badge = badges.optJSONObject(i);
                    // An entry may be a plain id or an object with an "entity" key. For example,
                    // with ["sun.sun", {"entity":"light.a"}], removing light.a matches at i = 1;
                    // only the first match is removed.
                    if (entity.id.equals(badge != null ? badge.optString("entity") : badges.optString(i))) {
                        HassUtils.removeBadgeFromLovelaceConfig(mViewPosition, mViewConfig, i);
                        break;
                    }
                }
            });

            return convertView;
        }
    }
}
