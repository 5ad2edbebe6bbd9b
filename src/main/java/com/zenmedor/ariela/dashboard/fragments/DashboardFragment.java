/*
 * Shows a horizontal strip of device-tracker entities fed by the shared ServiceClient. The
 * fragment registers as a client listener in onCreateView and unregisters in onDetach. Whenever
 * the client reports entities or connects, createDevicesView rebuilds the list from the entity map
 * and hides it when nothing qualifies. The inflated layout is kept in mView and reused by later
 * onCreateView calls.
 */
package com.zenmedor.ariela.dashboard.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.dashboard.adapters.DevicesAdapter;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.service.IServiceClientCallback;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class DashboardFragment extends Fragment implements IServiceClientCallback {
    private static final String TAG = Utils.makeTAG(DashboardFragment.class);
    private View mView;
    private ServiceClient mClient;
    private AppCompatActivity mActivity;

    /**
     * The host must be an AppCompatActivity, because it is used as the ServiceClient context and
     * for the list's layout manager; any other host throws.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof AppCompatActivity)){
            throw new RuntimeException(context.toString()+ " must implement AppCompatActivity");
        }
        mActivity = (AppCompatActivity) context;
    }

    @Override
    public void onDetach() {
        if(mClient != null) mClient.removeListener(this);
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating only once keeps the same view tree, and any list already set up, when the
        // fragment's view is requested again.
        if(mView == null ) {
            mView = inflater.inflate(R.layout.fragment_dashboard_main, container, false);
        }
        mClient = ServiceClient.getInstance(mActivity);
        mClient.addListener(this);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Searches mView, so it works only after onCreateView has run.
     */
    private <T extends View> T findViewById(@IdRes int id) {
        return mView.findViewById(id);
    }

    /**
     * If no activity has been attached, the runnable is dropped with a log entry instead of run.
     */
    private void runOnUIThread(Runnable runnable){
        if(mActivity == null){
            Log.e(TAG , "runOnUIThread: null activity");
            return;
        }
        mActivity.runOnUiThread(runnable);
    }

    @Override
    public void onEntitiesAvailable(Map<String, Entity> entities) {
        // Iterates over a copy of the map that keeps the caller's order.
        Map<String, Entity> enties = new LinkedHashMap<>(entities);
        createDevicesView(enties);
    }

    @Override
    public void onEntityUpdated(Entity entity) {

    }

    @Override
    public void onServiceConnected() {
        createDevicesView(mClient.getEntities());
    }

    private void createDevicesView(Map<String, Entity> groupMap){
        RecyclerView recyclerView = findViewById(R.id.peopleRecycle);
        ArrayList<Entity> arr = new ArrayList<>();
        for(String key  : groupMap.keySet()) {
            Entity entity = groupMap.get(key);
            if(entity == null) continue;
            // applyType runs before the type checks so that isDeviceTracker and isGroup see the
            // resolved type. Device trackers that are also groups are left out.
            entity.applyType();
            if(entity.isDeviceTracker() && !entity.isGroup()) {
                arr.add(entity);
            }
        }

        // With no device trackers the list is hidden, and any earlier adapter stays attached.
        if(arr.isEmpty()){
            recyclerView.setVisibility(View.GONE);
            return;
        }

        // Each call builds a new adapter and replaces the whole list rather than updating it.
        DevicesAdapter devicesAdapter = new DevicesAdapter(arr);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(devicesAdapter);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onWebsocketConnected() {

    }

    @Override
    public void onWebsocketDisconnected() {

    }

    @Override
    public void onSwitchServerEvent() {

    }

    @Override
    public void onLovelaceConfigurationChanged() {

    }
}
