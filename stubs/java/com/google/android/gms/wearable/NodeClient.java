/*
 * Stands in for com.google.android.gms.wearable.NodeClient (Play services watch data layer)
 * without the Play services host. The other side lives in this process: it counts as one
 * connected node when the app declares a WearableListenerService in its manifest.
 */
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class NodeClient {
    /** Id of the one peer node, the other side in this process. */
    static final String PEER_NODE_ID = "in-process-peer";

    private final Context mContext;

    NodeClient(Context context) {
        mContext = context;
    }

    public Task<List<Node>> getConnectedNodes() {
        List<Node> nodes = new ArrayList<>();
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SERVICES);
            if (info.services != null) {
                for (ServiceInfo service : info.services) {
                    Class<?> cls = Class.forName(service.name, false, mContext.getClassLoader());
                    if (WearableListenerService.class.isAssignableFrom(cls)) {
                        nodes.add(new Node(PEER_NODE_ID));
                        break;
                    }
                }
            }
            return Tasks.forResult(nodes);
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            return Tasks.forException(e);
        }
    }
}
