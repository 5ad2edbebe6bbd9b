/*
 * Shows one Lovelace view of the dashboard, chosen by position. The page holds a tile grid driven
 * by LovelaceViewAdapter, a horizontal badge strip taken from the view's badge list, a banner ad
 * card, and the activity's header image set from the view's background. Entity maps from
 * ServiceClient start an asynchronous Lovelace config fetch, and its result is posted to the UI
 * thread, where badges are rebuilt and the grid updated together. Ad loads are queued as
 * MSG_RETRIEVE_ADS messages on a main-looper handler, which runs them only between onResume and
 * onPause. onDetach unregisters, drops pending ad messages and clears both adapters.
 */
package com.zenmedor.ariela.fragments.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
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
import com.zenmedor.ariela.view.lovelace.LovelaceViewAdapter;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.service.IServiceClientCallback;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LovelaceHomeFragment extends Fragment implements IServiceClientCallback {
    private static final String TAG = Utils.makeTAG(LovelaceHomeFragment.class);

    /**
     * The only message type mAdsHandler acts on. Every scheduling site removes pending copies
     * first, so at most one ad load is queued.
     */
    private static final int MSG_RETRIEVE_ADS = 1;

    /**
     * Header image owned by the activity and shared with other pages; updateBackground looks it up
     * the first time it is needed.
     */
    private ImageView mBackgroundImage;
    private LovelaceViewAdapter viewAdapter;
    private AdView mAdView = null;
    private RelativeLayout mAdsCard;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Read from "KEY_SHOW_ENTITIES". When true, the badge strip is still built for a view whose
     * badge list is empty.
     */
    private boolean mShowDevicesCard = false;

    private MaterialCardView mTextViewAds;
    private boolean mIsVisible = false;
    /**
     * Index of the Lovelace view this page renders, read from "KEY_VALUE" with a default of 0.
     * updateBackground compares it with the activity's active tab.
     */
    private int mGroupPosition;

    private Handler mAdsHandler;

    private AppCompatActivity mActivity;
    private ServiceClient mService;

    /**
     * Inflated once and reused by later onCreateView calls on the same instance, while initUI
     * reruns each time.
     */
    private View mView;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (!(activity instanceof AppCompatActivity))
            throw new RuntimeException(activity.toString() + " must implement DashboardActivity");

        mActivity = (AppCompatActivity) activity;
    }

    /**
     * Removing the pending ad message keeps the handler from calling reloadAds after detach; both
     * lists then drop their adapters.
     */
    public void onDetach() {
        if (mService != null) mService.removeListener(this);
        if (mAdsHandler != null) mAdsHandler.removeMessages(MSG_RETRIEVE_ADS);

        RecyclerView rv = findViewById(R.id.view_recycler);
        if (rv != null) rv.setAdapter(null);

        rv = findViewById(R.id.peopleRecycle);
        if (rv != null) rv.setAdapter(null);

        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null)
            mView = layoutInflater.inflate(R.layout.layout_dashboard_fragment, container, false);

        // initUI must run before registration, because the callbacks use the adapter, spinner and
        // handler that it creates.
        initUI();
        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onCreateView: group = " + mGroupPosition);

        mService = ServiceClient.getInstance(mActivity);
        if (mService != null) {
            mService.addListener(this);
        }

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsVisible = true;
        // Each resume cancels any queued ad load and schedules one 2000 ms later; if the page
        // pauses within that time, handleMessage skips the load.
        mAdsHandler.removeMessages(MSG_RETRIEVE_ADS);
        Message msg = mAdsHandler.obtainMessage(MSG_RETRIEVE_ADS);
        mAdsHandler.sendMessageDelayed(msg, 2000);
        Map<String, Entity> entities = mService.getEntities();
        // The background is refreshed here only when entities are already cached; otherwise
        // onServiceConnected sets it once data arrives.
        if (entities == null || entities.isEmpty()) return;

        mService.getLovelaceConfig(lovelaceConfig -> runOnUIThread(()->
            updateBackground(lovelaceConfig)
        ));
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

    /**
     * When ads are enabled a new request is sent and the listener decides what the card shows;
     * when disabled the card is hidden.
     */
    private void reloadAds() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "reloadAds: called");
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
     * Reads the view position and badge flag, creates the ad handler, and starts the spinner,
     * which runs until the first entity delivery. It then builds the grid and attaches the ad
     * listener.
     */
    private void initUI() {
        Bundle args = getArguments();
        if (args != null) {
            mGroupPosition = args.getInt("KEY_VALUE", 0);
            mShowDevicesCard = args.getBoolean("KEY_SHOW_ENTITIES", false);
        }

        mTextViewAds = findViewById(R.id.textViewAds);
        if (mTextViewAds != null) mTextViewAds.setVisibility(View.GONE);

        // Bound to the main looper, so handleMessage and reloadAds run on the UI thread whichever
        // thread queued the message.
        mAdsHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_RETRIEVE_ADS) {
                    if (mIsVisible) reloadAds();
                } else {
                    Log.e(TAG, "unhandled message = " + msg.what);
                }
            }
        };

        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        if (swipeRefreshLayout != null){
            swipeRefreshLayout.setRefreshing(true);
        }
        if (swipeRefreshLayout != null) swipeRefreshLayout.setOnRefreshListener(() -> {
            if (mService != null) mService.refreshEntities();
            // A manual refresh pushes the next ad load to 10000 ms from now, replacing any earlier
            // schedule.
            mAdsHandler.removeMessages(MSG_RETRIEVE_ADS);
            Message msg = mAdsHandler.obtainMessage(MSG_RETRIEVE_ADS);
            mAdsHandler.sendMessageDelayed(msg, 10000);
        });

        mAdsCard = findViewById(R.id.cardAds);

        viewAdapter = new LovelaceViewAdapter(mActivity, true);

        RecyclerView recyclerView = findViewById(R.id.view_recycler);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(Utils.getTilesNumber(mActivity), StaggeredGridLayoutManager.VERTICAL));
            recyclerView.setAdapter(viewAdapter);
            // The grid takes its recycled view pool from the adapter instead of keeping its own.
            recyclerView.setRecycledViewPool(viewAdapter.recycledViewPool);
        }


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
                    Log.e(TAG, "onAdFailedToLoad: error = " + errorCode);
                    // After a failure the next attempt is queued 600000 ms out, ten minutes; when
                    // it fires, it loads only if the page is visible then.
                    mAdsHandler.removeMessages(MSG_RETRIEVE_ADS);
                    Message msg = mAdsHandler.obtainMessage(MSG_RETRIEVE_ADS);
                    mAdsHandler.sendMessageDelayed(msg, 10 * 60 * 1000);

                    // A failed load still shows the card, with the textViewAds fallback visible in
                    // place of the ad.
                    mAdsCard.setVisibility(View.VISIBLE);
                    mTextViewAds.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdLeftApplication() {

                }

                @Override
                public void onAdLoaded() {
                    if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onAdLoaded: called");
                    mTextViewAds.setVisibility(View.GONE);
                    mAdsCard.setVisibility(View.VISIBLE);
                }
            });
        }

    }

    /**
     * Config callbacks may arrive off the UI thread, so work is posted through the activity; with
     * no activity held, the runnable is dropped and only logged.
     */
    private void runOnUIThread(Runnable r){
        if (mActivity == null) {
            Log.e(TAG, "runOnUIThread: null activity");
            return;
        }
        mActivity.runOnUiThread(r);
    }

    @Override
    public void onEntitiesAvailable(Map<String, Entity> entities) {
        // The copy keeps the incoming map's iteration order for both the badges and the grid.
        LinkedHashMap<String, Entity> orderedEntities = new LinkedHashMap<>(entities);

        // Badges and grid both need the Lovelace config, so both updates wait for the fetch and
        // run together on the UI thread. Badge errors are logged and do not stop the grid update.
        mService.getLovelaceConfig(lovelaceConfig -> runOnUIThread(()->{
            try {
                createDevicesView(orderedEntities, lovelaceConfig);
            } catch (Exception e) {
                Log.e(TAG, "onEntitiesAvailable: exception = " + e.toString());
            }

            if (viewAdapter != null) {
                viewAdapter.updateEntities(mGroupPosition, orderedEntities, lovelaceConfig);
                // The spinner is stopped only after the adapter has the new data.
                swipeRefreshLayout.setRefreshing(false);
            }
        }));
    }

    @Override
    public void onEntityUpdated(Entity entity) {
        if (viewAdapter == null) return;
        // A single changed entity goes straight to the grid adapter without refetching the config
        // or rebuilding the badges.
        viewAdapter.onEntityUpdated(entity);
    }

    @Override
    public void onServiceConnected() {
        Map<String, Entity> entities = mService.getEntities();
        // While the service has no entities nothing is drawn and the spinner started in initUI
        // keeps running.
        if (entities == null || entities.isEmpty()) return;



        mService.getLovelaceConfig(lovelaceConfig -> runOnUIThread(()->{
            try {
                createDevicesView(entities, lovelaceConfig);
            } catch (Exception e){
                Log.e(TAG, "onEntitiesAvailable: exception = " + e.toString());
            }

            if (viewAdapter != null) {
                viewAdapter.updateEntities(mGroupPosition, entities, lovelaceConfig);
                swipeRefreshLayout.setRefreshing(false);
            }

            // Unlike onEntitiesAvailable, this path also refreshes the header background.
            updateBackground(lovelaceConfig);
        }));
    }

    @Override
    public void onSwitchServerEvent() {

    }

    @Override
    public void onLovelaceConfigurationChanged() {

    }

    private static String extractBackgroundUrl(String rawText) {
        String urlRegex = "\\(?\\b(https://|www[.])[-A-Za-z0-9+&amp;@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&amp;@#/%=~_()|]";
        Pattern p = Pattern.compile(urlRegex);
        Matcher m = p.matcher(rawText);
        if(m.find()) {
            String url = m.group();
            if (url.startsWith("(") && url.endsWith(")"))
                return url.substring(1, url.length() - 1);

             return url;
        }

        return "";
    }

    /**
     * Only the page whose position equals the activity's active Lovelace tab changes the shared
     * header image, so pages that are not shown cannot overwrite it. The view's "background" value
     * is reduced to a path or URL and loaded asynchronously. A view with no background, or a value
     * from which nothing could be taken, hides the header.
     */
    private void updateBackground(JSONObject lovelaceConfig){
        int activeTab = ((DashboardActivity)mActivity).getActiveLovelaceTab();
        if (activeTab != mGroupPosition){
            Log.e(TAG, "updateBackground: not active tab. Active = " + activeTab + " ownTab = " + mGroupPosition);
            return;
        }

        JSONObject viewInfo = HassUtils.getViewByPosition(mGroupPosition, lovelaceConfig);
        // With no view at this position, the header is left as it is.
        if (viewInfo == null) return;

        String url = "";
        if (mBackgroundImage == null) mBackgroundImage = mActivity.findViewById(R.id.htab_header);
        if (viewInfo.has("background")){
            String data = "";
            try {
                data = viewInfo.getString("background");
            } catch (JSONException e) {
                Log.e(TAG, "updateBackground: exception = " + e.toString());
            }

            Log.e(TAG, "updateBackground: data = " + data);

            try {
                // For the text url('/local/bg.jpg'), substring(5, length - 2) drops "url('" and
                // "')" and leaves /local/bg.jpg; the fixed offsets assume one quote character on
                // each side.
                if (data.startsWith("url(")){
                    data = data.substring(5, data.length() - 2);
                }

                Log.e(TAG, "updateBackground: data = " + data);
                // Paths under /local/ are passed on unchanged; any other text is searched for a
                // full URL.
                if (data.startsWith("/local/")){
                    url = data;
                } else {
                    url = extractBackgroundUrl(data);
                }

            } catch (Exception e) {
                Log.e(TAG, "updateBackground: failed to extract url. Exception = " + e.toString());
            }

            if (com.zenmedor.arielacore.common.Utils.DEBUG)
                Log.d(TAG, "updateBackground: groupPosition = " + mGroupPosition + " url = " + url);

            if (!TextUtils.isEmpty(url)) {
                try {
                    // The drawable is requested under a key built from this view position, so each
                    // page has its own background entry. A null result leaves the header
                    // unchanged.
                    ImageUtils.getInstance(mActivity).getEntityDrawable("background_" + mGroupPosition, url, (drawable) -> {
                        if (drawable == null) {
                            Log.e(TAG, "updateBackground: exception = null drawable");
                            return;
                        }


                        mBackgroundImage.setVisibility(View.VISIBLE);
                        mBackgroundImage.setImageDrawable(drawable);
                    }, false);
                } catch (Exception e) {
                    Log.e(TAG, "updateBackground: exception = " + e.toString());
                }
            } else {
                if (mBackgroundImage != null) mBackgroundImage.setVisibility(View.GONE);
            }
        } else {
            Log.e(TAG, "updateBackground: no background for group = " + mGroupPosition);
            if (mBackgroundImage != null) {
                mBackgroundImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Badge ids come from the config of the view at mGroupPosition. Unless mShowDevicesCard is
     * set, an empty but non-null badge list hides the strip at once. Each listed id that has an
     * entity is added once, in badge order, and ids with no entity are skipped.
     */
    private void createDevicesView(Map<String, Entity> entities, JSONObject lovelaceConfig) {

        RecyclerView mBadgesRecycleView = findViewById(R.id.peopleRecycle);

        List<String> badges = HassUtils.getViewLovelaceBadges(mGroupPosition, lovelaceConfig);

        if (!mShowDevicesCard) {
            if (badges != null && badges.isEmpty()) {
                if (com.zenmedor.arielacore.common.Utils.DEBUG)
                    Log.e(TAG, "createDevicesView: not home group. Group = " + mGroupPosition);
                if (mBadgesRecycleView != null) { mBadgesRecycleView.setVisibility(View.GONE);}
                return;
            }
        }

        List<Entity> itemList = new ArrayList<>();

        if (badges != null) {
            for (int i = 0; i < badges.size(); i++) {
                Entity entity = entities.get(badges.get(i));
                if (entity == null) continue;

                if (!itemList.contains(entity)) itemList.add(entity);
            }
        }

        // When no listed id has an entity, the strip is hidden instead of getting an empty
        // adapter.
        if (itemList.isEmpty()) {
            if (mBadgesRecycleView != null) { mBadgesRecycleView.setVisibility(View.GONE);}
            return;
        }


        // Every call installs a fresh adapter and horizontal layout and makes the strip visible,
        // undoing any earlier hide.
        DevicesAdapter mDevicesAdapter = new DevicesAdapter(itemList);
        RecyclerView.LayoutManager mDevicesLayoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);

        if (mBadgesRecycleView != null) {
            mBadgesRecycleView.setLayoutManager(mDevicesLayoutManager);
            mBadgesRecycleView.setItemAnimator(new DefaultItemAnimator());
            mBadgesRecycleView.setAdapter(mDevicesAdapter);
            mBadgesRecycleView.setVisibility(View.VISIBLE);
        }
    }
}
