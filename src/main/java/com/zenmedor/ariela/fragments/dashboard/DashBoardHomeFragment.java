/*
 * Shows a home dashboard page: a vertical staggered grid of entity tiles driven by ViewAdapter, a
 * horizontal strip of badge entities, and a banner ad card. onCreateView inflates the layout,
 * wires the views in initUI and then registers with the shared ServiceClient. Entity maps arrive
 * through onServiceConnected or onEntitiesAvailable, which push them into the grid and rebuild the
 * badge strip through createDevicesView. Pull-to-refresh asks the service to refresh entities and
 * reloads the ad. onResume and onPause track visibility, so an ad retry is only scheduled while
 * the page is shown, and onDetach unregisters and clears the adapters.
 */
package com.zenmedor.ariela.fragments.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.card.MaterialCardView;
import com.zenmedor.ariela.DashboardActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.adapters.DevicesAdapter;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.view.ViewAdapter;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.service.IServiceClientCallback;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DashBoardHomeFragment extends Fragment implements IServiceClientCallback {
    private static final String TAG = Utils.makeTAG(DashBoardHomeFragment.class);
    private RecyclerView mBadgesRecycleView;
    private ViewAdapter viewAdapter;
    private AdView mAdView = null;
    private RelativeLayout mAdsCard;
    private SwipeRefreshLayout swipeRefreshLayout;

    private MaterialCardView mTextViewAds;
    /**
     * True between onResume and onPause; a failed ad load schedules its ten-minute retry only
     * while this is set.
     */
    private boolean mIsVisible = false;
    /**
     * Taken from the "KEY_VALUE" argument, falling back to the home string when the key is absent;
     * it stays null if no arguments were passed at all. createDevicesView uses it to decide
     * whether badges appear.
     */
    private String mGroupName;

    private DashboardActivity mActivity;
    private ServiceClient mService;

    /**
     * Inflated once and kept, so a later onCreateView on the same instance reuses this view tree,
     * while initUI still runs again and installs new adapters and listeners.
     */
    private View mView;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (!(activity instanceof DashboardActivity))
            throw new RuntimeException(activity.toString() + " must implement DashboardActivity");

        mActivity = (DashboardActivity) activity;

    }

    /**
     * Unregistering stops entity callbacks from reaching a detached fragment, and clearing both
     * adapters makes the lists release them. findViewById here reads mView, which is set once
     * onCreateView has run.
     */
    public void onDetach() {
        if (mService != null) {
            mService.removeListener(this);
        }

        RecyclerView rv = findViewById(R.id.view_recycler);
        if (rv != null) {
            rv.setAdapter(null);
        }

        if (mBadgesRecycleView != null) {
            mBadgesRecycleView.setAdapter(null);
        }

        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null)
            mView = layoutInflater.inflate(R.layout.layout_dashboard_fragment, container, false);

        initUI();
        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onCreateView: group = " + mGroupName);

        // Registration comes after initUI because the callbacks use viewAdapter,
        // swipeRefreshLayout and mBadgesRecycleView, which initUI creates.
        mService = ServiceClient.getInstance(mActivity);
        if (mService != null){
            mService.addListener(this);
        }

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsVisible = true;
        // Each resume requests a fresh ad, or hides the ad card when ads are turned off in
        // settings.
        reloadAds();
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsVisible = false;
    }


    private <T extends View> T findViewById(int res) {
        return mView.findViewById(res);
    }

    @Override
    public void onWebsocketConnected() {

    }

    @Override
    public void onWebsocketDisconnected() {

    }

    @Override
    public void onEntitiesAvailable(Map<String, Entity> entities) {
        // The copy keeps the incoming map's iteration order, so the grid and the badge strip see
        // entities in the same order.
        LinkedHashMap<String, Entity> orderedEntities = new LinkedHashMap<>(entities);
        viewAdapter.updateEntities(mGroupName, orderedEntities);
        swipeRefreshLayout.setRefreshing(false);
        // Badge building runs after the spinner is stopped and its failures are only logged, so a
        // bad entity cannot keep the spinner running or undo the grid update.
        try {
            createDevicesView(orderedEntities);
        } catch (Exception e){
            Log.e(TAG, "onEntitiesAvailable: exception = " + e.toString());
        }
    }

    @Override
    public void onEntityUpdated(Entity entity) {

    }

    @Override
    public void onServiceConnected() {
        Map<String, Entity> entities = mService.getEntities();
        // With no entities cached yet nothing is drawn and the spinner keeps running until
        // onEntitiesAvailable delivers data.
        if (entities == null || entities.isEmpty()) return;
        viewAdapter.updateEntities(mGroupName, entities);
        swipeRefreshLayout.setRefreshing(false);
        createDevicesView(entities);
    }

    @Override
    public void onSwitchServerEvent() {

    }

    @Override
    public void onLovelaceConfigurationChanged() {

    }

    /**
     * When ads are enabled a new request is sent, and the card is shown later only by the listener
     * set in initUI; when disabled the card is hidden. A layout without an adView makes this do
     * nothing.
     */
    private void reloadAds(){
        boolean adsEnabled = Utils.getAdsEnabled(mActivity);
        if (adsEnabled) {
            if (mAdView != null) {
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                mAdView.loadAd(adRequest);
            }
        } else {
            if (mAdView != null) {
                mAdsCard.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the group name, hides the activity's header image, wires pull-to-refresh, builds the
     * tile grid with a column count from settings and attaches the ad listener. The ad card starts
     * hidden and only a load result reveals it.
     */
    private void initUI() {
        Bundle args = getArguments();
        if (args != null){
            mGroupName = args.getString("KEY_VALUE", getString(R.string.home_text));
        }

        ImageView imageView = mActivity.findViewById(R.id.htab_header);
        if (imageView != null){
            imageView.setVisibility(View.GONE);
        }
        mTextViewAds = findViewById(R.id.textViewAds);
        mTextViewAds.setVisibility(View.GONE);


        mBadgesRecycleView = findViewById(R.id.peopleRecycle);
        mAdsCard = findViewById(R.id.cardAds);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        // A refresh only asks the service; the spinner stops when the resulting entities reach
        // onEntitiesAvailable.
        swipeRefreshLayout.setOnRefreshListener(()-> {
            if (mService != null) mService.refreshEntities();
            reloadAds();
        });

        viewAdapter = new ViewAdapter(mActivity, true);

        RecyclerView recyclerView = findViewById(R.id.view_recycler);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(Utils.getTilesNumber(mActivity), StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setAdapter(viewAdapter);

        mAdView = findViewById(R.id.adView);
        if (mAdView != null) {
            mAdsCard.setVisibility(View.GONE);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdOpened() {

                }

                @Override
                public void onAdClosed() {

                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.e(TAG, "onAdFailedToLoad: error = " + errorCode);
                    // A failed load still shows the card, with the textViewAds fallback visible in
                    // place of the ad.
                    mAdsCard.setVisibility(View.VISIBLE);
                    mTextViewAds.setVisibility(View.VISIBLE);

                    // 10 * 60 * 1000 ms is ten minutes. The visibility check happens now, when
                    // scheduling; when the delay ends, reloadAds runs without checking again.
                    if (mIsVisible) new Handler().postDelayed(() -> reloadAds(), 10 * 60 * 1000);

                }

                @Override
                public void onAdLeftApplication() {

                }

                @Override
                public void onAdLoaded() {
                    if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onAdLoaded");
                    mAdsCard.setVisibility(View.VISIBLE);
                    mTextViewAds.setVisibility(View.GONE);
                }
            });
        }

    }

    /**
     * Badges are built only for the home group or the group named "default_view"; any other group
     * hides the strip. The list is filled in three passes: members of group.all_devices, then
     * sun.sun and zone.home, then every remaining visible sensor.
     */
    private void createDevicesView(Map<String, Entity> entities){
        if (!mGroupName.equals(getString(R.string.home_text))) {
            if (!"default_view".equals(mGroupName)) {
                if (com.zenmedor.arielacore.common.Utils.DEBUG)
                    Log.e(TAG, "createDevicesView: not home group. Group = " + mGroupName);
                mBadgesRecycleView.setVisibility(View.GONE);
                return;
            }
        }

        Set<String> keySet = entities.keySet();
        List<Entity> itemList = new ArrayList<>();

        Entity allDevices = entities.get("group.all_devices");
        if (allDevices != null) {
            // The "entity_id" attribute lists member ids. A visible, non-group entity is added
            // when its id is in that list, so the result follows the iteration order of entities,
            // not the order of the list.
            List<String> deviceList = allDevices.attributes.getList("entity_id", String.class);
            for (String key : keySet) {
                Entity entity = entities.get(key);
                if (entity == null || entity.isHidden()) continue;
                // applyType sets entity.type, which the group check below compares.
                entity.applyType();
                if (deviceList != null) {
                    for (String device : deviceList) {
                        if (device.equals(entity.id) && entity.type != EntityType.GROUP && !itemList.contains(entity)) {
                            itemList.add(entity);
                            break;
                        }
                    }
                }

            }
        }
        // These two are appended whenever present, without the contains check used by the other
        // passes.
        String[] entityIds = new String[]{"sun.sun", "zone.home"};
        for (int i = 0; i < entityIds.length; i++){
            Entity entity = entities.get(entityIds[i]);
            if (entity != null) itemList.add(entity);
        }

        for (String key : keySet) {
            Entity entity = entities.get(key);
            if (entity == null || entity.isHidden()) continue;
            entity.applyType();
            // Sensors already taken from the device group are skipped by the contains check.
            if (entity.type == EntityType.SENSOR && !itemList.contains(entity)){
                itemList.add(entity);
            }
        }

        // An empty list hides the strip instead of installing an empty adapter.
        if (itemList.isEmpty()){
            mBadgesRecycleView.setVisibility(View.GONE);
            return;
        }


        // Every call installs a new adapter and horizontal layout manager, replacing any previous
        // ones.
        DevicesAdapter mDevicesAdapter = new DevicesAdapter(itemList);
        RecyclerView.LayoutManager mDevicesLayoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);

        mBadgesRecycleView.setLayoutManager(mDevicesLayoutManager);
        mBadgesRecycleView.setItemAnimator(new DefaultItemAnimator());
        mBadgesRecycleView.setAdapter(mDevicesAdapter);
    }
}
