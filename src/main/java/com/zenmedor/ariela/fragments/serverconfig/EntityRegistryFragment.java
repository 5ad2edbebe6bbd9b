/*
 * Lists the server's entity registry. A spinner is shown and a `CustomRequest` for
 * `config/entity_registry/list` is sent through the shared `ServiceClient`. In the callback the
 * reply is decompressed and its `result` array is parsed into `HAEntity` rows. Then, on the UI
 * thread, either a toast is shown and the screen goes back, or the list view is filled. While
 * binding each row, the adapter looks up the registry id in the same client. It shows that
 * entity's friendly name and icon when found, and the registry's own name otherwise.
 */
package com.zenmedor.ariela.fragments.serverconfig;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.CustomRequest;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntityRegistryFragment extends BaseConfigFragment {
	private static final String TAG = Utils.makeTAG(EntityRegistryFragment.class);

    /**
     * Shown from `onViewCreated` until the registry reply arrives or the fragment pauses.
     * `onPause` sets it to null, so a reply that arrives later finds null and skips the dismiss.
     */
    private ProgressDialog mLoadingDialog;
    /**
     * Used both to send the registry request and, in the adapter, to resolve each row's id. It is
     * assigned before `initEntities` runs, because the request and every later `getView` depend on
     * it.
     */
    private ServiceClient mClient;

	@Override
	protected void onViewCreated() {
        mLoadingDialog = new ProgressDialog(mActivity);
        mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mLoadingDialog.setMessage(mActivity.getString(R.string.connecting_please_wait));
        mLoadingDialog.setIndeterminate(true);
        // Only touches outside the dialog are blocked from closing it; the back key can still
        // cancel it, because the dialog stays cancelable by default.
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingDialog.show();

		mActivity.setToolBarText(mActivity.getResources().getString(R.string.entity_registry_text));
		// The button is treated as optional: it is hidden only when the layout holds a view with
		// this id.
		FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab);
		if (fab != null) {
			fab.setVisibility(View.GONE);
		}
		mClient = ServiceClient.getInstance(mActivity);
		initEntities();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Puts back the parent screen's title when this screen stops being in front.
		mActivity.setToolBarText(getResources().getString(R.string.server_config_text));
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    /**
     * The request is asynchronous: this method returns at once, and all UI work happens in posts
     * made from the callback.
     */
    private void initEntities() {
        CustomRequest request = new CustomRequest("config/entity_registry/list");
        mClient.send(request, new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean success, byte[] data, boolean isDataCompressed) {
                // The bytes are passed together with the compression flag the client reported, so
                // the text can be parsed the same way whether the payload was compressed or not.
                final String response = Utils.getDecompressedText(data, isDataCompressed);
                // The spinner is dismissed before parsing and whatever the outcome, so it does not
                // stay up when the reply is empty or malformed.
                runOnUiThread(() -> {
                    if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                });
                final ArrayList<HAEntity> entities = new ArrayList<>();
                // A failure part way through keeps the rows parsed so far. For example, if the
                // second of three items lacks `platform`, `getString` throws, only the first row
                // is kept, and the list shows one entry.
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    JSONArray jsonArray = jsonObj.getJSONArray("result");
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        String id = object.getString("entity_id");
                        String name = object.getString("name");
                        String platform = object.getString("platform");
                        HAEntity entity = new HAEntity(id, name, platform);
                        entities.add(entity);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onRequestResult: exception");
                }
                // An empty `result` array and a parse failure on the first item both end here,
                // because either way the list is empty.
                if (entities.isEmpty()) {
                    runOnUiThread(() -> onEntitiesRetrieveFailed());
                    return;
                }
                runOnUiThread(() -> initEntitiesList(entities));
            }
        });
    }

    /**
     * Shows the failure toast, then leaves this screen through the activity's back handling. It
     * runs on the UI thread, posted from the request callback.
     */
    private void onEntitiesRetrieveFailed() {
        Toast.makeText(mActivity, R.string.failed_to_retrieve_entities_message, Toast.LENGTH_LONG).show();
        mActivity.onBackPressed();
    }

    /**
     * Runs on the UI thread and installs a new adapter over the parsed rows.
     */
    private void initEntitiesList(final ArrayList<HAEntity> entities) {
        ListView listView = (ListView)findViewById(R.id.listviewUsers);
        listView.setAdapter(new EntitiesAdapter(mActivity, entities));
    }

    private void onEntitySelected(HAEntity entity) {

    }

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_server_config_users;
	}

    /**
     * Holds the three registry fields read for one row; a row's values do not change after it is
     * built.
     */
    private class HAEntity {
        private String mEntityID;
        private String mName;
        private String mPlatform;

        HAEntity(String id, String name, String platform) {
            mEntityID = id;
            mName = name;
            mPlatform = platform;
        }

        String getID() {
            return mEntityID;
        }

        public String getName() {
            return mName;
        }

        public String getPlatform() {
            return mPlatform;
        }
    }

	/**
	 * Binds rows using the view-holder pattern: a recycled view reuses the holder stored in its
	 * tag, so the child views are only looked up once per inflated row.
	 */
	private class EntitiesAdapter extends ArrayAdapter<HAEntity> {

        EntitiesAdapter(Context context, List<HAEntity> entities) {
            super(context, R.layout.entities_registry_item, entities);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
			View view;
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(getContext()).inflate(R.layout.entities_registry_item, parent, false);
                holder.name = (TextView) view.findViewById(R.id.nameTextView);
                holder.description = (TextView) view.findViewById(R.id.descriptionTextView);
                holder.platform = (TextView) view.findViewById(R.id.platformTextView);
                holder.logo = (ImageView) view.findViewById(R.id.logo);
                holder.parent = (RelativeLayout) view.findViewById(R.id.configParent);
                view.setTag(holder);
            } else {
				view = convertView;
                holder = (ViewHolder)convertView.getTag();
            }
            final HAEntity entity = getItem(position);
            // Rows whose id the client cannot resolve show the registry entry's own name, id and
            // platform with no icon.
            Entity haEntity = mClient.getEntityById(entity.getID());
			if (haEntity != null) {
			    // Called on the resolved entity before its friendly name and icon are read below.
			    HassUtils.applyDefaultIcon(haEntity);
                holder.name.setText(haEntity.getFriendlyName());
                holder.description.setText(entity.getID());
                holder.platform.setText(entity.getPlatform());
                try {
                    // The drawable arrives through a callback. A null drawable leaves the logo as
                    // it is, and an exception thrown while asking for it is only logged, so the
                    // text fields stay bound either way.
                    ImageUtils.getInstance(mActivity).getEntityDrawable(mActivity, haEntity, drawable -> {
                        if (drawable == null) {
                            return;
                        }
                        if (holder.logo == null) {
                            Log.e(TAG, "getView: holder no longer attached to window");
                            return;
                        }
                        holder.logo.setImageDrawable(drawable);
                    });
                } catch (Exception e) {
                    Log.e(TAG, "getView: exception = " + e.toString());
                }
                holder.parent.setOnClickListener(view1 -> onEntitySelected(entity));
            } else {
                holder.name.setText(entity.getName());
                holder.description.setText(entity.getID());
                holder.platform.setText(entity.getPlatform());
                // The logo is cleared so that a recycled row does not keep the icon of the entity
                // it showed before.
                holder.logo.setImageDrawable(null);
                holder.parent.setOnClickListener(view1 -> onEntitySelected(entity));
            }
            return view;
        }
    }

    /**
     * Caches a row's child views; it is stored in the row view's tag by `getView`.
     */
    private class ViewHolder {
		TextView name;
		TextView description;
        TextView platform;
		ImageView logo;
		RelativeLayout parent;
	} 
}
