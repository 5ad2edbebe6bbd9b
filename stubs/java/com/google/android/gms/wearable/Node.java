// Stands in for com.google.android.gms.wearable.Node (Play services watch data layer): a device
// of the watch network.
package com.google.android.gms.wearable;

public class Node {
    private final String mId;

    Node(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    @Override
    public String toString() {
        return "Node{" + mId + "}";
    }
}
