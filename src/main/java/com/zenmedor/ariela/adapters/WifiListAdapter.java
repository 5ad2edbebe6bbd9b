/*
 * Feeds a list view with Wi-Fi scan results, one row per result showing its SSID, a lock icon for
 * secured networks and, on the row whose SSID matches the current network, that network's
 * connection state. The result list is the same ArrayList given to the superclass, so setItems and
 * clearItems change it in place and then call notifyDataSetChanged to redraw. updateNetworkInfo
 * replaces the NetworkInfo that getView and formatConnectionStatus read, which starts as the
 * active network found in the constructor; setSelectedItem stores a chosen result, and each setter
 * triggers a redraw.
 */
package com.zenmedor.ariela.adapters;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Constants;
import com.zenmedor.ariela.common.Utils;

import java.util.ArrayList;
import java.util.List;

public class WifiListAdapter extends ArrayAdapter<ScanResult> {

    private static final String TAG = Utils.makeTAG(WifiListAdapter.class);

    private Context mContext;
    /**
     * Same object the superclass reads rows from, so it is edited in place; assigning a new list
     * here would leave the superclass drawing the old one.
     */
    private ArrayList<ScanResult> mWifiList;
    private ScanResult mSelectedItem = null;
    /**
     * May be null, because getActiveNetworkInfo returns null when no network is active; getView
     * checks for null before reading it.
     */
    private NetworkInfo mNetworkInfo;

    public WifiListAdapter(ArrayList<ScanResult> wifilist, Context context) {
        super(context, R.layout.wifi_list_item, wifilist);
        this.mWifiList = wifilist;
        this.mContext = context;
        mNetworkInfo = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    public void updateNetworkInfo(NetworkInfo networkInfo){
        mNetworkInfo = networkInfo;
        notifyDataSetChanged();
    }

    public void setSelectedItem(ScanResult selectedItem){
        mSelectedItem = selectedItem;
        notifyDataSetChanged();
    }

    public int getItemsCount(){
        return mWifiList.size();
    }

    public void setItems(List<ScanResult> results){
        // Clear then addAll keeps the list object the superclass holds; if results is this same
        // list, clear empties it first and addAll then adds nothing.
        mWifiList.clear();
        mWifiList.addAll(results);
        notifyDataSetChanged();
    }

    public void clearItems(){
        mWifiList.clear();
        notifyDataSetChanged();
    }

    private class ViewHolder {
        TextView wifiname;
        ImageView wifiLocked;
        TextView connectionStatus;
        RelativeLayout parent;
    }

    /**
     * Maps the four NetworkInfo states to localized strings; any other state, such as SUSPENDED or
     * UNKNOWN, falls through both chains and yields an empty string. Requires a non-null
     * mNetworkInfo, which getView checks before calling.
     */
    private String formatConnectionStatus(){
        NetworkInfo.State connectionState = mNetworkInfo.getState();
        String connectionStatus = "";

        if(connectionState == NetworkInfo.State.CONNECTED){
            connectionStatus = mContext.getResources().getString(R.string.wifi_state_connected);
        }else if(connectionState == NetworkInfo.State.CONNECTING){
            connectionStatus  = mContext.getResources().getString(R.string.wifi_state_connecting);
        }

        if(connectionState == NetworkInfo.State.DISCONNECTED){
            connectionStatus  = mContext.getResources().getString(R.string.wifi_state_disconnected);
        }else if(connectionState == NetworkInfo.State.DISCONNECTING){
            connectionStatus  = mContext.getResources().getString(R.string.wifi_state_disconnecting);
        }

        return connectionStatus;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ScanResult wifiItem = getItem(position);

        ViewHolder viewHolder;

        // A null convertView means no recycled row is available, so a row is inflated and its
        // child views are looked up once and cached in a ViewHolder stored as the view's tag;
        // recycled rows read that holder back instead of searching again.
        if(convertView == null){
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Passing false means the parent only supplies layout parameters; the list view adds
            // the row itself.
            convertView = inflater.inflate(R.layout.wifi_list_item, parent, false);

            viewHolder.wifiname = (TextView) convertView.findViewById(R.id.networkNameView);
            viewHolder.wifiLocked = (ImageView) convertView.findViewById(R.id.wifiLock);
            viewHolder.connectionStatus = (TextView) convertView.findViewById(R.id.connectionStatus);
            viewHolder.parent = (RelativeLayout) convertView.findViewById(R.id.list_item_holder);

            convertView.setTag(viewHolder);
        }else{
           viewHolder = (ViewHolder)convertView.getTag();
        }

        // The selected item comparison has no visible effect
        if(mSelectedItem != null && mSelectedItem.SSID.equals(wifiItem.SSID)){
            mSelectedItem.capabilities.equals(wifiItem.capabilities);
        }


        // GONE rather than INVISIBLE, so an open network's row leaves no gap where the lock would
        // be.
        viewHolder.wifiLocked.setVisibility(Utils.isNetworkSecured(wifiItem) ? View.VISIBLE : View.GONE);

        viewHolder.wifiname.setText(wifiItem.SSID);

        // The extra info is compared after removing its double quotes, because the scan SSID is
        // the bare network name.
        if(mNetworkInfo != null && !TextUtils.isEmpty(mNetworkInfo.getExtraInfo()) &&
                wifiItem.SSID.equals(Utils.removeDoubleQuotes(mNetworkInfo.getExtraInfo()))){
            viewHolder.connectionStatus.setText(formatConnectionStatus());
        }else if (mNetworkInfo != null && !TextUtils.isEmpty(mNetworkInfo.getExtraInfo()) &&
                Constants.UNKNOWN_SSID_TEXT.equals(mNetworkInfo.getExtraInfo()) &&
                viewHolder.connectionStatus.getText().toString().equals(mContext.getResources().getString(R.string.wifi_state_connected))){
                // Reached only when the extra info equals the unknown-SSID text and the view still
                // shows the connected label from its last binding; because views are recycled,
                // that label may have been set for another row.
                viewHolder.connectionStatus.setText(mContext.getResources().getString(R.string.wifi_state_disconnecting));
        }else{
            // Other rows, or any row when there is no network info or extra info, get their status
            // cleared so a recycled view drops text left by an earlier row.
            viewHolder.connectionStatus.setText("");
        }
        return convertView;
    }
}
