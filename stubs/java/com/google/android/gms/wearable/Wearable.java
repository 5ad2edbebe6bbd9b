// Stands in for com.google.android.gms.wearable.Wearable (Play services watch data layer) without
// the Play services host: the phone and watch sides run in one process.
package com.google.android.gms.wearable;

import android.content.Context;

public class Wearable {
    private Wearable() {
    }

    public static NodeClient getNodeClient(Context context) {
        return new NodeClient(context);
    }

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient(context);
    }
}
