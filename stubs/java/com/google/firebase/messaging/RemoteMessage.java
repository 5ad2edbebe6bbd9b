// Stands in for com.google.firebase.messaging.RemoteMessage: a push as a bundle of strings; "from"
// is the sender and every other string entry is the data payload.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = new Bundle(bundle);
    }

    public String getFrom() {
        return mBundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : mBundle.keySet()) {
            if (!"from".equals(key) && mBundle.getString(key) != null) data.put(key, mBundle.getString(key));
        }
        return data;
    }
}
