/*
 * Full-screen wall dashboard that waits for the shared ServiceClient, then fetches its Lovelace
 * config and builds a tab strip with one pager page per tab. onCreate registers the activity as a
 * listener and shows only the loading layout. onServiceConnected either asks the client to connect
 * the server or loads at once, and onWebsocketConnected loads too. updateEntities builds the tab
 * list, then sets up createTabs and the pager adapter on the UI thread. The listener is removed in
 * onDestroy.
 */
package com.zenmedor.ariela.dashboard;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.adapters.TabItem;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.dashboard.adapters.TabsAdapter;
import com.zenmedor.ariela.dashboard.fragments.DashboardFragment;
import com.zenmedor.ariela.dashboard.fragments.GroupFragment;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.common.Constants;
import com.zenmedor.arielacore.service.IServiceClientCallback;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardWallActivity extends AppCompatActivity implements IServiceClientCallback {
    private static final String TAG = Utils.makeTAG(DashboardWallActivity.class);
    private ViewPager mViewPager;
    private ServiceClient mClient;
    private RelativeLayout mLoadingLayout;
    private RelativeLayout mConnectionLostLayout;
    private LinearLayout mBottomLayout;
    /**
     * Assigned by createTabs; SectionsPagerAdapter.getCount reads it, so it must be set before the
     * pager adapter is attached.
     */
    private TabsAdapter mTabsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_dashboard_layout_main);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        mViewPager = findViewById(R.id.container);

        mLoadingLayout = findViewById(R.id.loadingLayout);
        mConnectionLostLayout = findViewById(R.id.connectionLostLayout);
        mBottomLayout = findViewById(R.id.bottomLayout);
        // Start in the loading state: only the loading layout is visible until a connection
        // callback arrives.
        mBottomLayout.setVisibility(View.GONE);
        mViewPager.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.VISIBLE);
        mConnectionLostLayout.setVisibility(View.GONE);
        mClient = ServiceClient.getInstance(this);
        mClient.addListener(this);

        TextView msgText = findViewById(R.id.notificationTextView);
        String txt = "<font color=#A9A9A9>You have got</font> <font color=#FFFFFF> 1 new alert</font>";
        msgText.setText(Html.fromHtml(txt));
        // Selecting the TextView is what lets marquee-ellipsized text scroll.
        msgText.setSelected(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onDestroy() {
        if (mClient != null) {
            mClient.removeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onWebsocketConnected() {
        mBottomLayout.setVisibility(View.VISIBLE);
        mViewPager.setVisibility(View.VISIBLE);
        updateEntities();
    }

    @Override
    public void onWebsocketDisconnected() {
        mViewPager.setVisibility(View.GONE);
        // The bottom layout stays visible; only the pager and loading views give way to the
        // connection-lost layout.
        mLoadingLayout.setVisibility(View.GONE);
        mConnectionLostLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onServiceConnected() {
        // When not authenticated, loading waits for onWebsocketConnected after connectServer;
        // otherwise the tabs load immediately.
        if (mClient.getAuthState() == Constants.AUTH_STATE_NOT_AUTHENTICATED) {
            mClient.connectServer();
        } else {
            mBottomLayout.setVisibility(View.VISIBLE);
            mViewPager.setVisibility(View.VISIBLE);
            updateEntities();
        }
    }

    private void updateEntities() {
        mClient.getLovelaceConfig(jsonObject -> {

            // With no config nothing on screen changes, so the loading layout stays up.
            if (jsonObject == null) {
                Log.e(TAG, "onReceivedLovelaceConfig: null config");
                return;
            }

            // Tab order is fixed: Dashboard (index -1) first, one tab per named view carrying its
            // position in "views", and settings (index 999) last.
            ArrayList<TabItem> tabItems = new ArrayList<>();

            //Add default dashboard tab first
            tabItems.add(new TabItem("Dashboard", "mdi:view-dashboard", "", -1));

            try {
                JSONArray array = jsonObject.getJSONArray("views");
                for (int idx = 0; idx < array.length(); idx++) {
                    JSONObject viewCfg = array.getJSONObject(idx);
                    String name;
                    String icon;
                    // The label falls back from "title" to "name" to "path" to the unnamed-view
                    // string, so a view with only path "kitchen" becomes a tab labelled "kitchen".
                    if (viewCfg.has("title")) {
                        name = viewCfg.getString("title");
                    } else if (viewCfg.has("name")) {
                        name = viewCfg.getString("name");
                    } else if (viewCfg.has("path")) {
                        name = viewCfg.getString("path");
                    } else {
                        name = getResources().getString(R.string.unnamed_view_text);
                    }

                    if (viewCfg.has("icon")) {
                        icon = viewCfg.getString("icon");
                    } else {
                        icon = "";
                    }

                    // An empty label drops the view but idx keeps counting, so stored indices can
                    // have gaps, e.g. 0 and 2 when view 1 has title "".
                    if (!TextUtils.isEmpty(name)) {
                        tabItems.add(new TabItem(name, icon, "", idx));
                    }
                }
            } catch (JSONException e) {
                // A parse error ends the loop but keeps the tabs already added, and the settings
                // tab is still appended.
                Log.e(TAG, "onReceivedLovelaceConfig: exception = " + e.toString());
            }

            //Add default settings group
            tabItems.add(new TabItem(getResources().getString(R.string.action_settings), "mdi:settings", "", 999));

            // Posting with runOnUiThread keeps these view changes on the UI thread whichever
            // thread delivers the config callback.
            runOnUiThread(() -> {
                // This must come first: it assigns mTabsAdapter, which the pager adapter's
                // getCount reads once attached.
                createTabs(tabItems);
                try {
                    SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
                    mViewPager.setAdapter(sectionsPagerAdapter);
                } catch (Exception e) {
                    Log.e(TAG, "updateEntities: exception = " + e.toString());
                }

                mViewPager.setVisibility(View.VISIBLE);
                mLoadingLayout.setVisibility(View.GONE);
                mConnectionLostLayout.setVisibility(View.GONE);
            });
        });
    }

    private void createTabs(List<TabItem> items) {
        RecyclerView tabsRecycle = findViewById(R.id.tabsRecycle);
        // The strip shows only with more than one tab; because Dashboard and settings are always
        // added, lists from updateEntities always have at least two.
        tabsRecycle.setVisibility((items.size() > 1) ? View.VISIBLE : View.GONE);

        mTabsAdapter = new TabsAdapter(DashboardWallActivity.this, tabsRecycle, mViewPager, items, null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(DashboardWallActivity.this, LinearLayoutManager.HORIZONTAL, false);

        tabsRecycle.setLayoutManager(layoutManager);
        tabsRecycle.setItemAnimator(new DefaultItemAnimator());
        tabsRecycle.setAdapter(mTabsAdapter);
    }

    /**
     * These callbacks are required by IServiceClientCallback and do nothing here.
     */
    @Override
    public void onEntitiesAvailable(Map<String, Entity> entities) {

    }

    @Override
    public void onSwitchServerEvent() {

    }

    @Override
    public void onLovelaceConfigurationChanged() {

    }

    @Override
    public void onEntityUpdated(Entity entity) {

    }

    /**
     * Page 0 is a DashboardFragment with KEY_VALUE 0, and every later page, including the last one
     * paired with the settings tab, is a GroupFragment with KEY_VALUE position - 1; for example,
     * page 2 gets KEY_VALUE 1.
     */
    private class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            if (position == 0) {
                DashboardFragment fragment = new DashboardFragment();
                Bundle arg = new Bundle();
                arg.putInt("KEY_VALUE", position);
                fragment.setArguments(arg);
                return fragment;
            } else {
                GroupFragment fragment = new GroupFragment();
                Bundle arg = new Bundle();
                arg.putInt("KEY_VALUE", position - 1);
                fragment.setArguments(arg);
                return fragment;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged
            // rather than keep existing fragments.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // The page count follows the tab adapter, so tabs and pages stay equal in number.
            return mTabsAdapter.getItemCount();
        }
    }
}
