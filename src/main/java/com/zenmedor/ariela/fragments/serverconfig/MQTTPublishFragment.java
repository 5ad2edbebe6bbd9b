/*
 * Shows a form with a topic field and a payload field. When the publish button is pressed with
 * both filled in, it sends an mqtt publish service call through the shared service client and
 * confirms with a toast. The toolbar title switches to the publish text when the view is built and
 * goes back to the server config title in onPause.
 */
package com.zenmedor.ariela.fragments.serverconfig;

import android.text.TextUtils;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.service.ServiceClient;

public class MQTTPublishFragment extends BaseConfigFragment {
    private static final String TAG = Utils.makeTAG(MQTTPublishFragment.class);
    private ServiceClient mClient;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_server_config_mqtt_publish;
    }

    @Override
    protected void onViewCreated() {
        mClient = ServiceClient.getInstance(mActivity);
        TextInputEditText topic = findViewById(R.id.editTopic);
        TextInputEditText payload = findViewById(R.id.editPayload);

        Button publishBtn = findViewById(R.id.btnPublish);
        publishBtn.setOnClickListener(view -> {
            String toTopic = topic.getText().toString();
            String toPayload = payload.getText().toString();
            // If either field is empty the tap does nothing, and the user gets no message.
            if(!TextUtils.isEmpty(toTopic) && !TextUtils.isEmpty(toPayload)){
                // No listener is passed, so the reply is never read and the toast only reports
                // that the call was sent.
                mClient.send(new MQTTPublishRequest(toTopic,toPayload),null);
                Toast.makeText(mActivity,R.string.service_has_been_called, Toast.LENGTH_LONG).show();
            }
        });

        mActivity.setToolBarText(mActivity.getResources().getString(R.string.publish_a_packet_text));
    }

    @Override
    public void onPause() {
        super.onPause();
        mActivity.setToolBarText(this.getResources().getString(R.string.server_config_text));
    }

    private class MQTTPublishRequest extends ServiceRequest {
        public MQTTPublishRequest(String toTopic, String toPayload) {
            super("mqtt","publish","");
            data.put("topic",toTopic);
            data.put("payload",toPayload);
            // MQTT publish targets no entity
            data.remove("entity_id");
        }
    }
}
