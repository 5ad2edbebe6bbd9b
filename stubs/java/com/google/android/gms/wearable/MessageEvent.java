// Stands in for com.google.android.gms.wearable.MessageEvent (Play services watch data layer): one
// message as the receiving WearableListenerService gets it.
package com.google.android.gms.wearable;

public class MessageEvent {
    private final int mRequestId;
    private final String mPath;
    private final byte[] mData;
    private final String mSourceNodeId;

    public MessageEvent(int requestId, String path, byte[] data, String sourceNodeId) {
        mRequestId = requestId;
        mPath = path;
        mData = data;
        mSourceNodeId = sourceNodeId;
    }

    public int getRequestId() {
        return mRequestId;
    }

    public String getPath() {
        return mPath;
    }

    public byte[] getData() {
        return mData;
    }

    public String getSourceNodeId() {
        return mSourceNodeId;
    }

    @Override
    public String toString() {
        return "MessageEvent[" + mRequestId + "," + mPath + "," + (mData == null ? "null" : mData.length) + "," + mSourceNodeId + "]";
    }
}
