/*
 * Provides the general server tools: one configuration check and six buttons that call server
 * services. The check POSTs an empty JSON object to `/api/config/core/check_config` with the
 * stored credential. The reply's `result` field then drives one of three displays: valid, invalid
 * with the error text, or failed. Service buttons send a `ServiceRequest` through the shared
 * `ServiceClient` and toast at once. `mPaused` is shared between the lifecycle methods and the
 * OkHttp callbacks, so results that arrive after the fragment has paused are dropped.
 */
package com.zenmedor.ariela.fragments.serverconfig;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.common.ApiHTTPClient;
import com.zenmedor.arielacore.service.ServiceClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralConfigFragment extends BaseConfigFragment  {
    private static final String TAG = Utils.makeTAG(GeneralConfigFragment.class);

	private TextView mConfigResultView;
	private TextView mConfigMessageView;

	/**
	 * Compared with the `result` field of the check reply. Any other value, including an empty one
	 * left by a parse failure, gives the failed display.
	 */
	private static final String RESPONSE_VALID = "valid";
	private static final String RESPONSE_INVALID = "invalid";

	/**
	 * Atomic because it is written on the UI thread in `onPause`/`onResume` and read on OkHttp
	 * callback threads.
	 */
	private AtomicBoolean mPaused = new AtomicBoolean(false);

	@Override
	protected void onViewCreated() {
		mConfigResultView = (TextView)findViewById(R.id.configResultView);
		mConfigMessageView = (TextView)findViewById(R.id.configMessageView);
		Button configCheckBtn = (Button)findViewById(R.id.configCheckBtn);
		// Each button maps to a fixed domain/service pair; only the check button goes over HTTP.
		configCheckBtn.setOnClickListener(view -> checkConfiguration());
		Button reloadGroupsBtn = (Button)findViewById(R.id.reloadGroupsBtn);
		reloadGroupsBtn.setOnClickListener(view -> callService("group", "reload"));
		Button reloadCoreBtn = (Button)findViewById(R.id.reloadCoreBtn);
		reloadCoreBtn.setOnClickListener(view -> callService("homeassistant", "reload_core_config"));
		Button reloadAutomationBtn = (Button)findViewById(R.id.reloadAutomationBtn);
		reloadAutomationBtn.setOnClickListener(view -> callService("automation", "reload"));
		Button reloadScriptsBtn = (Button)findViewById(R.id.reloadScriptsBtn);
		reloadScriptsBtn.setOnClickListener(view -> callService("script", "reload"));
		Button restartBtn = (Button)findViewById(R.id.restartBtn);
		restartBtn.setOnClickListener(view -> callService("homeassistant", "restart"));
		Button stopBtn = (Button)findViewById(R.id.stopBtn);
		stopBtn.setOnClickListener(view -> callService("homeassistant", "stop"));
		mActivity.setToolBarText(getResources().getString(R.string.general_text));
	}

    @Override
    public void onPause() {
        super.onPause();
        mPaused.set(true);
        mActivity.setToolBarText(getResources().getString(R.string.server_config_text));
    }

    @Override
    public void onResume() {
        super.onResume();
        mPaused.set(false);
    }

	/**
	 * The request is sent with an empty third argument and a null listener, so its outcome is not
	 * observed. The toast is shown straight after sending, whether or not the call later succeeds.
	 */
	private void callService(String domain, String name) {
        ServiceRequest serviceRequest = new ServiceRequest(domain, name, "");
        ServiceClient.getInstance(mActivity).send(serviceRequest, null);
        Toast.makeText(mActivity, R.string.service_has_been_called, Toast.LENGTH_LONG).show();
    }

	private void checkConfiguration() {
		try {
			JSONObject object = new JSONObject();
			OkHttpClient okHttpClient = ApiHTTPClient.getHTTPClient(mActivity);
			// An empty `JSONObject` serializes to `{}`, so the POST body is always `{}`.
			RequestBody body = RequestBody.create(
					MediaType.parse("application/json; charset=utf-8"), object.toString());
			String url = Utils.getServerURL(mActivity) + "/api/config/core/check_config";
			Request.Builder builder = new Request.Builder().url(url)
					.post(body);
			String password =  Utils.getSharedStringValue(mActivity, "ha_server_password_key", "");
			boolean isToken = Utils.getSharedBooleanValue(mActivity, "has_server_token_access", false);
			// The stored secret goes in `x-ha-access` when the token flag is false, and as `Bearer
			// <secret>` in `Authorization` when it is true.
			if (!isToken) {
				builder.addHeader("x-ha-access", password);
			} else {
				builder.addHeader("Authorization", "Bearer " + password);
			}
			okHttpClient.newCall(builder.build()).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					Log.e(TAG, "onErrorResponse : " + (e != null ? e.getMessage() : ""));
					// Paused is checked before posting, and again inside the posted runnable,
					// because the fragment can pause between the post and the moment the runnable
					// runs.
					if (mPaused.get()) {
						return;
					}
					runOnUiThread(() -> {
						if (mPaused.get()) {
							return;
						}
						mConfigResultView.setText(getResources().getString(R.string.failed_to_check_config));
						mConfigResultView.setTextColor(getResources().getColor(R.color.md_red_500));
						mConfigMessageView.setText("");
						mConfigMessageView.setVisibility(View.GONE);
						mConfigResultView.setVisibility(View.VISIBLE);
					});
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					InputStream is = response.body().byteStream();
					StringBuilder responseText = new StringBuilder();
					byte[] buffer = new byte[8192];
					int read;
					while ((read = is.read(buffer)) != -1)
						responseText.append(new String(buffer, 0, read));
					is.close();
					String message = responseText.toString();
					if (com.zenmedor.arielacore.common.Utils.DEBUG) {
						Log.d(TAG, "onResponse: message = " + message);
					}
					// Both start empty so they are defined if parsing fails. `result` is read
					// before `errors`, so a reply of `{"result":"valid"}` with no `errors` key
					// throws on the second read but keeps `valid`, and the valid display is still
					// shown.
					String response2 = "";
					String message2 = "";
					try {
						JSONObject jsonObject = new JSONObject(message);
						response2 = jsonObject.getString("result");
						message2 = jsonObject.getString("errors");
					} catch (JSONException e) {
						Log.e(TAG, "onResponse: json exception = " + e.toString());
					}
					if (mPaused.get()) {
						return;
					}
					if (RESPONSE_INVALID.equals(response2)) {
						final String fMessage2 = message2;
						runOnUiThread(() -> {
							if (mPaused.get()) {
								return;
							}
							mConfigResultView.setText(getResources().getString(R.string.config_invalid_text));
							mConfigResultView.setTextColor(getResources().getColor(R.color.md_red_500));
							// Shows the server's `errors` text under the red "invalid" result.
							mConfigMessageView.setText(fMessage2);
							mConfigMessageView.setVisibility(View.VISIBLE);
							mConfigResultView.setVisibility(View.VISIBLE);
						});
					} else if (RESPONSE_VALID.equals(response2)) {
						runOnUiThread(() -> {
							if (mPaused.get()) {
								return;
							}
							mConfigResultView.setText(getResources().getString(R.string.config_valid_text));
							mConfigResultView.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
							mConfigMessageView.setText("");
							mConfigMessageView.setVisibility(View.GONE);
							mConfigResultView.setVisibility(View.VISIBLE);
						});
					} else {
						runOnUiThread(() -> {
							if (mPaused.get()) {
								return;
							}
							mConfigResultView.setText(getResources().getString(R.string.failed_to_check_config));
							mConfigResultView.setTextColor(getResources().getColor(R.color.md_red_500));
							mConfigMessageView.setText("");
							mConfigMessageView.setVisibility(View.GONE);
							mConfigResultView.setVisibility(View.VISIBLE);
						});
					}
				}
			});

		} catch (Exception e) {
			// Reached when building or enqueueing the request throws on the UI thread, for example
			// for a URL OkHttp cannot parse; a short toast is shown instead of a result.
			Log.e(TAG, "onReceive: exception = " + e.toString());
			Toast.makeText(mActivity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_server_config_general;
	}
}
