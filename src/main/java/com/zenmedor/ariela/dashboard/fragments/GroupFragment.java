/*
 * Renders one dashboard group through DashboardViewAdapter in a single-column vertical grid, and
 * can stack detail fragments over it. The group index comes from the "KEY_VALUE" argument. When
 * the shared ServiceClient reports entities or connects, the fragment reads the client's current
 * entity map and requests the Lovelace configuration asynchronously. Both are then handed to the
 * adapter on the UI thread. The listener is added in onCreateView and removed in onDetach.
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
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.dashboard.adapters.DashboardViewAdapter;
import com.zenmedor.ariela.dashboard.infofragments.AbstractInfoFragment;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.service.IServiceClientCallback;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.Map;

public class GroupFragment extends Fragment implements IServiceClientCallback {
    private static final String TAG = Utils.makeTAG(GroupFragment.class);
    private View mView;
    private AppCompatActivity mActivity;
    private DashboardViewAdapter mViewAdapter;
    private ServiceClient mClient;
    private int mGroupPosition;
    /**
     * Info fragments added so far, in order; each newly added one hides all of these.
     */
    private ArrayList<AbstractInfoFragment> mFragments = new ArrayList<>();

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
        // The layout is inflated once and reused, but initUI still runs on every onCreateView and
        // installs a fresh adapter.
        if(mView == null ) {
            mView = inflater.inflate(R.layout.fragment_dashboard_group, container, false);
        }
        initUI();
        mClient = ServiceClient.getInstance(mActivity);
        mClient.addListener(this);
        return mView;
    }

    private void initUI(){
        Bundle bundle = getArguments();
        if(bundle != null){
            // Without arguments or without the key, the index stays 0, the first group.
            mGroupPosition = bundle.getInt("KEY_VALUE" , 0);
        }
        mViewAdapter = new DashboardViewAdapter(this , mActivity,true);
        RecyclerView recyclerView = findViewById(R.id.view_recycler);
        if(recyclerView != null) {
            StaggeredGridLayoutManager gridLayoutManagerPeople = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(gridLayoutManagerPeople);
            recyclerView.setAdapter(mViewAdapter);
            // The list takes view holders from the adapter's own recycledViewPool.
            recyclerView.setRecycledViewPool(mViewAdapter.recycledViewPool);
        }
    }

    /**
     * Adds the fragment to the child container, tagged with its simple class name, and hides every
     * earlier one. A back-stack entry of the same name lets Back undo the transaction. The
     * fragment joins mFragments only after commit returns. If the transaction throws, for example
     * on commit after the state was saved, the error is only logged.
     */
    public void addAndShowFragment(AbstractInfoFragment newFragment) {
        try {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.groupfragmentHolder, newFragment, newFragment.getClass().getSimpleName());
            fragmentTransaction.show(newFragment);
            for (AbstractInfoFragment fragment : mFragments) {
                fragmentTransaction.hide(fragment);
            }
            fragmentTransaction.addToBackStack(newFragment.getClass().getSimpleName());
            fragmentTransaction.commit();
            mFragments.add(newFragment);
        } catch (Exception e) {
            Log.e(TAG , "addAndShowFragment: exception = " + e.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private <T extends View> T findViewById(@IdRes int id) {
        return mView.findViewById(id);
    }

    private void runOnUIThread(Runnable runnable){
        if(mActivity == null){
            Log.e(TAG , "runOnUIThread: null activity");
            return;
        }
        mActivity.runOnUiThread(runnable);
    }

    @Override
    public void onEntitiesAvailable(Map<String, Entity> entities) {
        // The argument is not used; the client's current map is read instead, and nothing happens
        // while it is null or empty.
        Map<String, Entity> groupMap = mClient.getEntities();
        if(groupMap == null || groupMap.isEmpty()) return;
        // The config arrives through a callback, so the adapter update is posted to the UI thread;
        // it is skipped if no adapter exists yet.
        mClient.getLovelaceConfig(jsonObject -> runOnUIThread(() -> {
            if(mViewAdapter != null){
                mViewAdapter.updateEntities(mGroupPosition,groupMap,jsonObject);
            }
        }));
    }

    @Override
    public void onEntityUpdated(Entity entity) {

    }

    @Override
    public void onServiceConnected() {
        // Same refresh as onEntitiesAvailable, run once the client reports a connection.
        Map<String, Entity> groupMap = mClient.getEntities();
        if(groupMap == null || groupMap.isEmpty()) return;
        mClient.getLovelaceConfig(jsonObject -> runOnUIThread(() -> {
            if(mViewAdapter != null){
                mViewAdapter.updateEntities(mGroupPosition,groupMap,jsonObject);
            }
        }));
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
