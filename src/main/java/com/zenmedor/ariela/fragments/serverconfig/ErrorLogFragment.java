/*
 * Shows the server's error log. With a spinner up, it builds a GET request to the server URL plus
 * `/api/error/all`, adds the stored credential as a header, and sends it through the shared OkHttp
 * client. The response body is read into a string on the callback thread and parsed as a JSON
 * array of objects. The list is then posted to the UI thread, where it becomes either a list of
 * level/message/source rows or a "no errors" text. A network failure, a request that cannot be
 * sent, or a body that does not parse shows a toast and leaves the screen.
 */
package com.zenmedor.ariela.fragments.serverconfig;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.common.ApiHTTPClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorLogFragment extends BaseConfigFragment {
	private static final String TAG = Utils.makeTAG(ErrorLogFragment.class);

    /**
     * Shown in `onViewCreated`, and dismissed and set to null either by `initEntitiesList` or by
     * `onPause`, whichever runs first; both check for null before dismissing.
     */
    private ProgressDialog mLoadingDialog;

	@Override
	protected void onViewCreated() {
        mLoadingDialog = new ProgressDialog(mActivity);
        mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mLoadingDialog.setMessage(mActivity.getString(R.string.please_wait_text));
        mLoadingDialog.setIndeterminate(true);
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingDialog.show();

		mActivity.setToolBarText(mActivity.getResources().getString(R.string.error_log));
        initErrorLog();
	}

	@Override
	public void onPause() {
		super.onPause();
		mActivity.setToolBarText(getResources().getString(R.string.server_config_text));
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    private void initErrorLog() {
        // The path is appended to the stored server URL. An empty URL stops here before any
        // request is made.
        String url = Utils.getServerURL(mActivity);
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "initErrorLog: null or empty URL");
            return;
        }
        url += "/api/error/all";
        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "initErrorLog: url = " + url);
        }
        OkHttpClient okHttpClient = ApiHTTPClient.getHTTPClient(mActivity);
        Request.Builder builder = new Request.Builder().url(url).get();
        String password =  Utils.getSharedStringValue(mActivity, "ha_server_password_key", "");
        boolean isToken = Utils.getSharedBooleanValue(mActivity, "has_server_token_access", false);
        // The same stored secret is sent in one of two forms. When the token flag is false it goes
        // in `x-ha-access` as is. When the flag is true it becomes `Authorization: Bearer
        // <secret>`, so a stored `abc` is sent as `Bearer abc`.
        if (!isToken) {
            builder.addHeader("x-ha-access", password);
        } else {
            builder.addHeader("Authorization", "Bearer " + password);
        }
        try {
            okHttpClient.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "initErrorLog: failure = " + (e != null ? e.toString() : ""));
                    // Called on an OkHttp thread; `onEntitiesRetrieveFailed` itself moves the
                    // toast and back navigation onto the UI thread.
                    onEntitiesRetrieveFailed();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The status code is not inspected: any body is read in 8192-byte chunks and
                    // then parsed. A body that is not a JSON array, such as an error object,
                    // therefore ends in the `JSONException` branch.
                    if (response.body() != null) {
                        InputStream is = response.body().byteStream();
                        StringBuilder myLogs = new StringBuilder();
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = is.read(buffer)) != -1)
                            myLogs.append(new String(buffer, 0, read));
                        is.close();
                        String message = myLogs.toString();
                        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                            Log.e(TAG, "initErrorLog: message = " + message);
                        }
                        try {
                            // The body must be a JSON array of objects. A parse error is logged
                            // and reported as a failed retrieval.
                            JSONArray array = new JSONArray(message);
                            ArrayList<JSONObject> list = new ArrayList<>();
                            for (int i = 0; i < array.length(); ++i) {
                                // `getJSONObject` throws if any element is not an object, so one
                                // such element fails the whole log rather than skipping that
                                // entry.
                                list.add(array.getJSONObject(i));
                            }
                            initEntitiesList(list);
                        } catch (JSONException e) {
                            Log.e(TAG, "initErrorLog: exception = " + e.toString());
                            onEntitiesRetrieveFailed();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Reached when building or enqueueing the call throws on the calling thread; the
            // failure is still posted through the same UI-thread path.
            onEntitiesRetrieveFailed();
        }
    }

    /**
     * Safe to call from any thread, because it wraps the toast and the back navigation in
     * `runOnUiThread`.
     */
    private void onEntitiesRetrieveFailed() {
	    runOnUiThread(() -> {
            Toast.makeText(mActivity, R.string.error_log_retrieve_toast, Toast.LENGTH_LONG).show();
            mActivity.onBackPressed();
        });
    }

    /**
     * Called from the OkHttp thread, so all view work is posted to the UI thread. The spinner is
     * closed first, whatever the list holds.
     */
    private void initEntitiesList(final ArrayList<JSONObject> entities) {
        mActivity.runOnUiThread(() -> {
            ListView listView = (ListView) findViewById(R.id.listviewUsers);
            TextView errorText = (TextView) findViewById(R.id.noErrorTextView);
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
                mLoadingDialog = null;
            }
            // A body of `[]` yields an empty list: the no-error text is shown and the list view is
            // hidden instead of getting an adapter.
            if (entities.isEmpty()) {
                if (errorText != null) {
                    errorText.setVisibility(View.VISIBLE);
                }
                if (listView != null) {
                    listView.setVisibility(View.GONE);
                }
            } else {
                EntitiesAdapter adapter = new EntitiesAdapter(mActivity, entities);
                if (listView != null) {
                    listView.setAdapter(adapter);
                }
            }
        });
    }

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_server_config_errorlog;
	}

	private class EntitiesAdapter extends ArrayAdapter<JSONObject> {

        EntitiesAdapter(Context context, List<JSONObject> entities) {
            super(context, R.layout.dev_options_error_log_item, entities);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(getContext()).inflate(R.layout.dev_options_error_log_item, parent, false);
                holder.name = (TextView) view.findViewById(R.id.nameTextView);
                holder.description = (TextView) view.findViewById(R.id.descriptionTextView);
                holder.errorType = (TextView)view.findViewById(R.id.errorTypeTextView);
                holder.parent = (RelativeLayout) view.findViewById(R.id.configParent);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder)convertView.getTag();
            }
            final JSONObject entity = getItem(position);
            if (entity == null) {
                return view;
            }
            // The three keys are read in order, so a missing key leaves that field and the ones
            // after it with the text they had. In a recycled row that is text from an earlier
            // entry.
            try {
                holder.errorType.setText(entity.getString("level"));
                holder.name.setText(entity.getString("message"));
                holder.description.setText(entity.getString("source"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return view;
        }
    }

    /**
     * Per-row view cache kept in the row view's tag; `parent` is looked up but not bound in
     * `getView`.
     */
    private class ViewHolder {
		TextView name;
		TextView description;
        TextView errorType;
        RelativeLayout parent;
	} 
}
