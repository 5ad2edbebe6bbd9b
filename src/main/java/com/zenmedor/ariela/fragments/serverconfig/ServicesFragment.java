/*
 * Lists the services the server offers and lets the user call one with optional JSON data. On view
 * creation a get_services request is sent. Its reply, an object of domains that each hold an
 * object of services, is flattened into domain.service strings. These are handed on the UI thread
 * to onReceivedServices, which fills the spinner and keeps mCurrentService in step with the
 * selection. The call button splits mCurrentService back into domain and service, parses the data
 * box as JSON and sends a CustomServiceRequest that copies each parsed key into the request.
 */
package com.zenmedor.ariela.fragments.serverconfig;

import android.text.TextUtils;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.common.nicespinner.NiceSpinner;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.requests.HassRequest;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicesFragment extends BaseConfigFragment {
    private static final String TAG = Utils.makeTAG(ServicesFragment.class);
    private ServiceClient mClient;
    /**
     * Stays empty until a non-empty service list arrives, and while it is empty the call button
     * does nothing.
     */
    private String mCurrentService = "";
    private NiceSpinner mServiceSpinner;
    private EditText editServiceData;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_server_config_services;
    }

    @Override
    protected void onViewCreated() {
        mClient = ServiceClient.getInstance(mActivity);

        mActivity.setToolBarText(mActivity.getResources().getString(R.string.services_text));

        mServiceSpinner = findViewById(R.id.servicesSpinner);

        editServiceData = findViewById(R.id.editServiceData);

        mClient.send(new ServicesRequest(), new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean isSuccess, byte[] resultText, boolean isCompressed) {

                // The reply may arrive compressed, so it is decoded before it is parsed.
                String result = Utils.getDecompressedText(resultText, isCompressed);
                if (TextUtils.isEmpty(result)) {
                    Log.e(TAG, "onRequestResult: null or empty message");
                } else {
                    // Filled during parsing. If parsing fails partway, the entries added before
                    // the failure still reach the spinner.
                    ArrayList<String> services = new ArrayList<>();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // an unsuccessful reply leaves the spinner untouched
                        if (!jsonObject.has("result") || !jsonObject.has("success") || !jsonObject.getBoolean("success")) {
                            return;
                        }
                        JSONObject resultDomains = jsonObject.getJSONObject("result");
                        if (resultDomains != null) {
                            Iterator<String> domainIterator = resultDomains.keys();
                            while (domainIterator.hasNext()) {
                                String domain = domainIterator.next();
                                JSONObject domainServices = resultDomains.getJSONObject(domain);
                                if(domainServices != null) {
                                    Iterator<String> servicesIterator = domainServices.keys();
                                    while (servicesIterator.hasNext()) {
                                        // For example, a domain light holding turn_on and turn_off
                                        // yields light.turn_on and light.turn_off.
                                        String servicePrepared = domain + "."  + servicesIterator.next();
                                        services.add(servicePrepared);
                                    }
                                }
                            }
                        }

                    } catch (JSONException exception) {
                        Log.e(TAG, "onReceivedServices: exception = " + exception.toString());
                    }
                    // The spinner is a view, so the list is applied through runOnUiThread rather
                    // than inside this callback.
                    runOnUiThread(() -> onReceivedServices(services));
                }
            }
        });

        Button callServiceBtn = findViewById(R.id.btnCallService);
        if(callServiceBtn!=null){
            callServiceBtn.setOnClickListener(view -> {
                if(TextUtils.isEmpty(mCurrentService)){
                    return;
                }

                // With light.turn_on selected this gives domain light and service turn_on; only
                // the first two dot-separated parts are used.
                String domain = mCurrentService.split("\\.")[0];
                String service = mCurrentService.split("\\.")[1];
                JSONObject serviceData = null;
                try {
                    // Empty or non-JSON text throws here and leaves serviceData null, so the call
                    // is still sent but carries no extra fields.
                    serviceData = new JSONObject(editServiceData.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // No listener is passed, so the toast confirms only that the request was sent, not
                // that the server accepted it.
                mClient.send(new CustomServiceRequest(domain,service,serviceData),null);
                Toast.makeText(mActivity,R.string.service_has_been_called, Toast.LENGTH_LONG).show();
            });
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Restores the server config title that onViewCreated replaced with the services title.
        mActivity.setToolBarText(this.getResources().getString(R.string.server_config_text));
    }

    private void onReceivedServices(List<String> services) {
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(mActivity,R.layout.support_simple_spinner_dropdown_item,services);
        mServiceSpinner.setAdapter(arrayAdapter);
        // The spinner shows the first service, which is the current one until another is picked.
        if (!services.isEmpty()) mCurrentService = services.get(0);
        // position indexes the same list that backs the adapter, so it picks the matching
        // domain.service string.
        mServiceSpinner.setOnSpinnerItemSelectedListener((parent, view, position, id) -> mCurrentService = services.get(position));
    }

    private class ServicesRequest extends HassRequest {
        ServicesRequest() {
            super("get_services");
        }
    }

    /**
     * Starts a service request for the given domain and service, then adds every top-level key of
     * serviceData to the inherited data; a key already present there is replaced.
     */
    private class CustomServiceRequest extends ServiceRequest {
        CustomServiceRequest(String domain,String serviceName,JSONObject serviceData){
            super(domain,serviceName,"");
            if(serviceData == null){
                return;
            }
            Iterator<String> keys = serviceData.keys();
            while (keys.hasNext()){
                String key = keys.next();
                try {
                    data.put(key,serviceData.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
