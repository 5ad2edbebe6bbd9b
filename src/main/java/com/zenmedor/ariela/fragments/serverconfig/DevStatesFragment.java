/*
 * Lets the user pick a non-group entity from the ServiceClient's cached entities, edit its state
 * and its attributes as JSON, and post them to the server's /api/states/<entity_id> endpoint.
 * Choosing an entity in the spinner fills both fields from the cached entity. The button parses
 * the attributes text as JSON and sends the request asynchronously with OkHttp, only logging the
 * result. While this screen is shown the toolbar shows the states title, and onPause puts back the
 * server config title.
 */
package com.zenmedor.ariela.fragments.serverconfig;

import android.text.TextUtils;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.common.nicespinner.NiceSpinner;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.common.ApiHTTPClient;
import com.zenmedor.arielacore.service.ServiceClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DevStatesFragment extends BaseConfigFragment {

    private static final String TAG = Utils.makeTAG(DevStatesFragment.class);

    private NiceSpinner mEntitiesSpinner;
    private TextInputEditText mEditState;
    private TextInputEditText mEditAttributes;
    /**
     * Entity ids in the same order as the spinner adapter, so a spinner index maps straight to an
     * id.
     */
    private ArrayList<String> mItems;

    private ServiceClient mClient;

    @Override
    protected int getLayoutRes() { return R.layout.fragment_server_config_states; }

    @Override
    protected void onViewCreated() {
        mClient = ServiceClient.getInstance(mActivity);
        mEntitiesSpinner = findViewById(R.id.entitiesSpinner);
        mEditState = findViewById(R.id.editState);
        mEditAttributes = findViewById(R.id.editAttributes);
        mActivity.setToolBarText(mActivity.getResources().getString(R.string.states_text));

        mClient = ServiceClient.getInstance(mActivity);
        initEntites();


        Button b = findViewById(R.id.btnSetState);
        b.setOnClickListener(view -> {
            // With no entities there is nothing to send; attribute text that is not valid JSON is
            // only printed and no request is made.
            if (mItems.isEmpty())
                return;
            String entityId = mItems.get(mEntitiesSpinner.getSelectedIndex());
            String state = mEditState.getText().toString();
            try {
                updateEntityState(entityId, state, new JSONObject(mEditAttributes.getText().toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        mActivity.setToolBarText(getResources().getString(R.string.server_config_text));
    }

    private void initEntites() {
        mItems = new ArrayList<>();
        Map<String, Entity> entities = mClient.getEntities();

        // The map's iteration order sets the spinner order. Null entries are skipped, and
        // applyType runs before the type check so that groups can be left out.
        for(String iter : entities.keySet()) {
            Entity entity = entities.get(iter);
            if(entity == null)
                continue;

            entity.applyType();

            if (entity.type != EntityType.GROUP)
                mItems.add(entity.id);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity,
                R.layout.support_simple_spinner_dropdown_item, mItems);
        mEntitiesSpinner.setAdapter(adapter);
        mEntitiesSpinner.setOnSpinnerItemSelectedListener((parent, view, position, id) -> {
            // Fills the state field and the attributes JSON text from the entity; an id the client
            // no longer knows leaves both fields unchanged.
            Entity entity = mClient.getEntityById(mItems.get(position));

            if (entity == null)
                return;

            mEditState.setText(entity.getCurrentState());
            mEditAttributes.setText(entity.attributes.toString());
        });
    }

    /**
     * Sends a body such as {"state":"on","attributes":{...}} and returns without sending when no
     * server URL is set. When has_server_token_access is true the stored key goes out as a Bearer
     * Authorization header, otherwise as the x-ha-access header.
     */
    private void updateEntityState(String entity, String state, JSONObject attr) {
        try {
            JSONObject requestObject = new JSONObject();
            requestObject.put("state", state);
            requestObject.put("attributes", attr);

            final String url = Utils.getServerURL(mActivity);
            if(TextUtils.isEmpty(url)) {
                return;
            }

            String requestUrl = url + "/api/states/" + entity;
            final boolean is_token = Utils.getSharedBooleanValue(mActivity, "has_server_token_access", false);

            OkHttpClient client = ApiHTTPClient.getHTTPClient(mActivity);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestObject.toString());

            Request.Builder request = new Request.Builder()
                    .url(requestUrl)
                    .post(body);

            String authkey = Utils.getSharedStringValue(mActivity, "ha_server_password_key", "");

            if(com.zenmedor.arielacore.common.Utils.DEBUG) {
                Log.d(TAG, "updateEntityState: url = " + requestUrl);
            }

            if (!is_token) {
                request.addHeader("x-ha-access", authkey);
            } else {
                request.addHeader("Authorization", "Bearer " + authkey);
            }

            try {
                // enqueue runs these callbacks on an OkHttp background thread, so they only log
                // and touch no views.
                client.newCall(request.build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException exp) {
                        Log.e(TAG, "updateEntityState: failure = " + (exp != null ? exp.toString() : ""));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Reads the whole body in 8 KB chunks only so it can be logged in debug
                        // builds.
                        InputStream is = response.body().byteStream();
                        StringBuilder out = new StringBuilder();

                        byte[] b = new byte[8192];
                        for (int n; (n = is.read(b)) != -1; ) {
                            out.append(new String(b, 0, n));
                        }
                        is.close();
                        final String message = out.toString();
                        if(com.zenmedor.arielacore.common.Utils.DEBUG) {
                            Log.d(TAG, "updateEntityState: message = " + message);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            Log.e(TAG, "updateEntityState: json exception = " + e.toString());
        } catch (IllegalStateException ex) {
            Log.e(TAG, "updateEntityState: ex = " + ex.toString());
        }
    }
};
