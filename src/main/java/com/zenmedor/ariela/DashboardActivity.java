/*
 * Runs the main dashboard screen. It registers as a listener on the shared ServiceClient and
 * builds a ViewPager of pages in one of three modes, chosen from settings: a single web UI page,
 * one page per enabled Lovelace view, or one page per entity group. onCreate sets up billing, the
 * drawer and the layouts. After that, service callbacks switch between the loading,
 * connection-lost and main layouts and call updateEntities, which fills mEntitiesIds and
 * mEntitiesNames and attaches the pager adapter. SectionsPagerAdapter reads mEntitiesIds for its
 * page count, so the array must be filled before an adapter is attached.
 */
package com.zenmedor.ariela;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationView;
import com.zenmedor.ariela.adapters.TabItem;
import com.zenmedor.ariela.adapters.TabsAdapter;
import com.zenmedor.ariela.common.CountDrawable;
import com.zenmedor.ariela.common.HAServer;
import com.zenmedor.ariela.common.SimpleGestureFilter;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.dashboard.DashBoardHomeFragment;
import com.zenmedor.ariela.fragments.dashboard.LovelaceHomeFragment;
import com.zenmedor.ariela.fragments.dashboard.WebUiFragment;
import com.zenmedor.ariela.moreoptions.EntityEditorDialog;
import com.zenmedor.ariela.moreoptions.LovelaceViewEditorDialog;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.common.Constants;
import com.zenmedor.arielacore.common.DBSettings;
import com.zenmedor.arielacore.service.IServiceClientCallback;
import com.zenmedor.arielacore.service.ServiceClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides handling the screen, the activity receives drawer clicks, service callbacks, swipe
 * gestures and billing purchase updates. All of them are wired to this object in onCreate and
 * createTabs.
 */
public class DashboardActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, IServiceClientCallback, SimpleGestureFilter.SimpleGestureListener, PurchasesUpdatedListener {

    /**
     * True only between onResume and onPause. onWebsocketDisconnected reads it so the "server not
     * running" toast appears only while the screen is visible.
     */
    private boolean mIsShowing = false;
    /**
     * Snapshot of the Lovelace setting taken in onCreate and refreshed in onResume when it
     * changes. It also decides whether group updates reach the tab strip and which editor a tab
     * long-press opens.
     */
    private boolean mLovelaceEnabled = false;
    /**
     * Snapshot of the web UI setting. onResume compares it with the stored value to decide whether
     * the pages must be rebuilt.
     */
    private boolean mWebuienabled = false;
    /**
     * Theme value read at creation. onResume compares it with the stored value and recreates the
     * activity when the two differ.
     */
    private String mCurrentTheme = "";
    /**
     * Made visible again by updateEntities whenever a non-web-UI layout is built.
     */
    private AppBarLayout mAppBarLayout;

    /**
     * Shared service client obtained with getInstance. It may be null, so most callers check it
     * before use.
     */
    private ServiceClient mService;
    /**
     * Shown when the connection is lost or the user is not authenticated. The code sets it and
     * mMainLayout to opposite visibilities so only one of them is visible at a time.
     */
    private RelativeLayout mConnectionLostLayout;
    /**
     * Visible from onCreate until a service callback or the connect button replaces it with the
     * main or connection-lost layout.
     */
    private RelativeLayout mLoadingBar;
    private RelativeLayout mMainLayout;

    /**
     * One entry per pager page; its length is the page count that SectionsPagerAdapter.getCount
     * returns. In group mode each entry is also the group name handed to that page's fragment.
     */
    private String[] mEntitiesIds;
    /**
     * Display names per page. A non-null value marks the pages as already built, so an unforced
     * updateEntities returns early. onResume and onWebsocketDisconnected set it back to null to
     * allow a rebuild.
     */
    private String[] mEntitiesNames;
    private ViewPager mViewPager;
    /**
     * Created by createTabs and left null until tabs exist. While it is null, getActiveLovelaceTab
     * returns -1 and onEntityUpdated does not forward group changes.
     */
    private TabsAdapter mTabsAdapter;
    /**
     * Receives every touch from dispatchTouchEvent and reports swipes back through onSwipe.
     */
    private SimpleGestureFilter mGestureFilter;
    private static final String TAG = Utils.makeTAG(DashboardActivity.class);
    private BillingClient mBillingClient;
    /**
     * Captured in onCreateOptionsMenu. setNotificationsCount drops the update when the menu has
     * not been created yet.
     */
    private Menu mDashboardMenu;
    /**
     * Tags the speech recognizer request so onActivityResult can pick out its result.
     */
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 19;
    /**
     * Cleared while the navigation drawer slides or is open and set again when it closes. onSwipe
     * ignores gestures while it is false, so drawer drags are not forwarded to the web UI page.
     */
    private boolean mCanSendSwipeInfo = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied after super.onCreate but before setContentView, so the layout
        // inflates with the chosen theme.
        super.onCreate(savedInstanceState);
        Utils.applyTheme(this);
        setContentView(R.layout.activity_dashboard);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Debug mode is on when the app runs under the debug package name or when the stored debug
        // flag is set.
        Utils.enableDebugMode(
                this,
                "com.zenmedor.arieladebug".equals(getApplicationContext().getPackageName()) || Utils.isDebugModeEnabled(this)
        );
        // The activity itself is the purchases listener. onPurchasesUpdated is empty, so only the
        // subscription query below affects behaviour.
        mBillingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // The connection is asynchronous. Only an OK setup result leads to a subscription check;
        // any other response code leaves the ads setting as it already is.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.e(TAG, "onBillingSetupFinished: billingResult = " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // Subscriptions only. A null result, a null list or an empty list all count as
                    // "no subscription"; a list with any purchase at all counts as subscribed.
                    Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    if (result == null) {
                        // Every outcome is posted to the UI thread because checkAdsSupplier looks
                        // up views.
                        runOnUiThread(() -> checkAdsSupplier(false));
                        return;
                    }
                    if (result.getPurchasesList() == null || result.getPurchasesList().size() == 0) {
                        runOnUiThread(() -> checkAdsSupplier(false));
                    } else {
                        runOnUiThread(() -> checkAdsSupplier(true));
                    }
                }
            }
            // A billing disconnect is ignored; the connection is not restarted here.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });



        // Default "0" must match the default used in onResume, otherwise the first resume would
        // see a change and recreate the activity.
        mCurrentTheme =  Utils.getSharedStringValue(this, "setting_theme", "0");

        // Vector compatibility is enabled inside a try block, so a failure here is only logged and
        // creation continues.
        try {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        } catch (Exception e) {
            Log.e(TAG, "onCreate: exception = " + e.toString());
        }

        mAppBarLayout = findViewById(R.id.appBarLayout);
        // Logging to a file starts only in debug mode and only when both storage permissions are
        // granted. gotoContactForm later attaches the file at this same path.
        if (com.zenmedor.arielacore.common.Utils.DEBUG || Utils.isDebugModeEnabled(this)) {
            if (Utils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE, this) &&
                    Utils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this)) {
                String log_path = getExternalFilesDir(null) + "/" + "ariela_logfile" + ".log";
                File logFile = new File(log_path);
                try {
                    // Deleting and recreating the file gives each launch an empty log before
                    // logcat output is directed into it.
                    if (logFile.exists()) {
                        logFile.delete();
                    }
                    logFile.createNewFile();

                    Utils.launchLogcat(log_path);
                } catch (IOException e) {
                    Log.e(TAG, "onCreate: Failed to create log = " + e.toString());
                }
                Log.e(TAG, "onCreate: Log path = " + log_path);
            } else {
                Log.e(TAG, "onCreate: read storage permission not enabled");
            }
        } else {
            Log.e(TAG, "onCreate: debug mode not enabled");
        }
        // The loading bar stays up until a service callback or the connect button decides between
        // the main and connection-lost layouts.
        mLoadingBar =  findViewById(R.id.loadingBar);
        mLoadingBar.setVisibility(View.VISIBLE);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's drawer icon to the drawer state; syncState sets the icon
        // to match the current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // Besides logging, this listener controls swipe forwarding through mCanSendSwipeInfo and
        // refreshes the drawer header each time it opens.
        drawer.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                    Log.d(TAG, "!!!!onDrawerSlide called()");
                }
                // Any slide blocks swipes, even one that ends with the drawer closed again;
                // onDrawerClosed restores the flag in that case.
                mCanSendSwipeInfo = false;
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                    Log.d(TAG, "!!!!onDrawerOpened called()");
                }
                // The header views are looked up on every open, and the server URL is re-read each
                // time so it reflects the current server. The null checks cover a header that is
                // not present.
                TextView serverView = findViewById(R.id.serverUrlView);;
                if (serverView != null) {
                    serverView.setText(Utils.getServerURL(DashboardActivity.this));
                    Utils.validateTextViewScroll(serverView);
                }
                mCanSendSwipeInfo = false;
                LinearLayout headerMain = findViewById(R.id.headerMain);
                if (headerMain != null) {
                    // The click listener is set again on every open and replaces the previous one.
                    // The drawer closes before the server chooser dialog appears.
                    headerMain.setOnClickListener(v -> {
                        drawer.closeDrawers();
                        showChangeServerDialog();
                    });
                }
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                    Log.d(TAG, "!!!!onDrawerClosed called()");
                }
                mCanSendSwipeInfo = true;
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                    Log.d(TAG, "!!!!onDrawerStateChanged called()");
                }
            }
        });
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The shopping list entry depends on a stored flag that defaults to hidden. The logbook
        // entry is always hidden and the map entry always shown.
        boolean showShoppingList = Utils.getSharedBooleanValue(this, "SETTING_KEY_HAS_SHOPPING_LIST", false);
        navigationView.getMenu().findItem(R.id.nav_shopping_list).setVisible(showShoppingList);

        navigationView.getMenu().findItem(R.id.nav_logbook).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_map).setVisible(true);

        mConnectionLostLayout =  findViewById(R.id. connectionLostLayout);
        // Both content layouts start hidden so that only the loading bar shows until the service
        // reports a state.
        mConnectionLostLayout.setVisibility(View.GONE);

        mMainLayout = findViewById(R.id.mainLayout);
        mMainLayout.setVisibility(View.GONE);

        MaterialButton connectButton = findViewById(R.id.connectBtn);
        // connectServer's return value decides the layout: true shows the loading bar while
        // connecting, false returns to the connection-lost screen. Without a service, a tap does
        // nothing.
        connectButton.setOnClickListener(v -> {
            if (mService != null) {
                if (mService.connectServer()) {
                    mLoadingBar.setVisibility(View.VISIBLE);
                    mConnectionLostLayout.setVisibility(View.GONE);
                } else {
                    mLoadingBar.setVisibility(View.GONE);
                    mConnectionLostLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        mViewPager = findViewById(R.id.container);
        // Registering as a listener makes this activity the target of the IServiceClientCallback
        // methods below; onDestroy removes it again.
        mService = ServiceClient.getInstance(this);
        if (mService != null) {
            mService.addListener(this);
            // Passes the localized home label to the service.
            mService.setHomeString(getString(R.string.home_text));
        }

        // These snapshots are the baseline for the mode-change check in onResume.
        mWebuienabled = Utils.getWebUiEnabled(this);
        mLovelaceEnabled = Utils.isLovelaceEnabled(this);

        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        // The filter reports swipes back to this activity through onSwipe.
        mGestureFilter = new SimpleGestureFilter(this, this);
        mGestureFilter.setMode(0);


        // Update language
        Utils.setApplicationLanguage(this);



        // ShortcutManager only exists from API 25 (N_MR1), which the inner check enforces.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                // Dynamic launcher shortcut that opens the documentation page
                ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);

                String idDocumentation = "idDocumentation";
                Intent documentationIntent = new Intent("android.intent.action.VIEW",
                        Uri.parse("http://docs.example/"));

                ShortcutInfo documentationShortcut = new ShortcutInfo.Builder(this, idDocumentation)
                        .setShortLabel(getResources().getString(R.string.documentation_text))
                        .setLongLabel("Ariela " + getResources().getString(R.string.documentation_text))
                        .setIcon(Icon.createWithResource(this, R.drawable.halogo))
                        .setIntent(documentationIntent)
                        .build();
                if (shortcutManager != null) {
                    // setDynamicShortcuts replaces all existing dynamic shortcuts, so the app
                    // always ends up with exactly this one documentation shortcut.
                    shortcutManager.setDynamicShortcuts(Collections.singletonList(documentationShortcut));
                }
            }
        }
    }

    /**
     * Counts entities whose key starts with "persistent_notification" and writes that number into
     * the badge layer of the notifications menu icon. For example, keys
     * "persistent_notification.a", "light.x" and "persistent_notification.b" give the badge text
     * "2". The entity map arrives through an asynchronous callback from the service.
     */
    private void setNotificationsCount() {
        runOnUiThread(() -> {
            if (mService == null) {
                return;
            }
            mService.getEntityMap(entities -> {
                ArrayList<Entity> lst = new ArrayList<>();
                // A null or empty map is logged but still produces a badge, showing "0".
                if (entities == null || entities.isEmpty()) {
                    Log.e(TAG, "onReceivedEntities: null or empty list");
                } else {
                    for (String key : entities.keySet()) {
                        // Empty keys are skipped before the prefix test.
                        if (TextUtils.isEmpty(key)) {
                            continue;
                        }
                        if (key.startsWith("persistent_notification")) {
                            lst.add(entities.get(key));
                        }
                    }
                }

                // Before onCreateOptionsMenu has run there is no menu to draw on, so the count is
                // dropped; the next connect or resume recomputes it.
                if (mDashboardMenu == null) {
                    Log.e(TAG, "setCount: null menu");
                    return;
                }
                // The notifications icon is cast to LayerDrawable, so the menu resource must use a
                // layer list containing the ic_group_count layer.
                LayerDrawable icon = (LayerDrawable) mDashboardMenu.findItem(R.id.action_notifications).getIcon();
                Drawable copyDrawable;
                Drawable findDrawableByLayerId = icon.findDrawableByLayerId(R.id.ic_group_count);
                // An existing CountDrawable in the count layer is reused. Anything else in that
                // layer is replaced by a new CountDrawable.
                if (findDrawableByLayerId == null || !(findDrawableByLayerId instanceof CountDrawable)) {
                    copyDrawable = new CountDrawable(this);
                } else
                    copyDrawable = (CountDrawable) findDrawableByLayerId;
                ((CountDrawable) copyDrawable).setCount(String.valueOf(lst.size()));
                // mutate gives this icon its own drawable state, so changing the layer does not
                // alter other users of the same drawable resource.
                icon.mutate();
                icon.setDrawableByLayerId(R.id.ic_group_count, copyDrawable);
            });
        });
    }

    /**
     * Decides whether ads are shown. A subscription turns ads off. In the pro package the "get
     * pro" entry is hidden and the ads flag is left alone. In any other package, ads are turned on
     * when no reward time is stored or when at least 14,400,000 ms (4 hours) have passed since it.
     * For example, a reward stored 3 hours ago gives 10,800,000 ms, which is below the limit, so
     * the flag is not changed.
     */
    private void checkAdsSupplier(boolean hasSubscription) {
        if (hasSubscription) {
            Utils.setAdsEnabled(this, false);
            return;
        }
        NavigationView navigationView = findViewById(R.id.nav_view);

        if ("com.zenmedor.arielapro".equals(getPackageName())) {
            navigationView.getMenu().findItem(R.id.nav_getpro).setVisible(false);
        } else {
            String strReward = Utils.getSharedStringValue(this,
                    "ariela_reward_time", "");

            // A stored value that does not parse as a long throws inside the try block; the error
            // is logged and the ads flag stays as it was.
            if (!TextUtils.isEmpty(strReward)) {
                try {
                    long reward = Long.valueOf(strReward);
                    long currentTime = System.currentTimeMillis();

                    if ((currentTime - reward) >= 14400000L) {
                        Utils.setAdsEnabled(this, true);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "exception e = " + e.toString());
                }
            } else {
                Utils.setAdsEnabled(this, true);
            }
        }
    }


    @Override
    public void onDestroy() {
        // The service keeps running after the screen is destroyed only when background mode is
        // enabled. The listener is removed in every case, so the shared service no longer calls
        // back into this destroyed activity.
        if (!Utils.getSharedBooleanValue(this, "setting_allow_ariela_background", false)) {
            if (mService != null) {
                mService.stopService();
            }
        }
        if (mService != null) {
            mService.removeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsShowing = true;
        // The fullscreen and keep-screen-on window flags are set or cleared on every resume, so
        // changes made in settings take effect on return.
        if (Utils.getSharedBooleanValue(this, "setting_fullscreenmode", false)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        boolean keepOn = Utils.getSharedBooleanValue(this, "setting_keepscreenon", false);

        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "onResume: keep screen on = " + keepOn);
        }

        if (keepOn) {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        String themeValue = Utils.getSharedStringValue(this, "setting_theme", "0");
        // A theme change recreates the activity, which runs onCreate again with the new theme. The
        // early return skips the rest of this method because the current instance is being
        // replaced.
        if (!mCurrentTheme.equals(themeValue)) {
            // Theme has changed
            recreate();
            return;
        }

        boolean webUIEnabled = Utils.getWebUiEnabled(this);
        boolean lovelaceEnabled = Utils.isLovelaceEnabled(this);

        // When the web UI or Lovelace setting has changed since the last check, the snapshots are
        // updated and the pages rebuilt. Clearing mEntitiesNames first lets the unforced
        // updateEntities call get past its already-built guard.
        if (lovelaceEnabled != mLovelaceEnabled || mWebuienabled != webUIEnabled) {
            mLovelaceEnabled = lovelaceEnabled;
            mWebuienabled = webUIEnabled;

            // In web UI mode the rebuild happens right away and the return skips the toolbar and
            // badge steps, because updateEntities hides the toolbars itself in that mode.
            if (webUIEnabled && mService != null) {
                mEntitiesNames = null;
                mEntitiesIds = null;
                mViewPager.setAdapter(null);
                updateEntities(mService.getEntities(), false);
                return;
            } else {
                if (mService != null) {
                    // Without authentication there is nothing to rebuild from, so the
                    // connection-lost screen is shown and the notification badge is not refreshed.
                    if (mService.getAuthState() == Constants.AUTH_STATE_NOT_AUTHENTICATED) {
                        mConnectionLostLayout.setVisibility(View.VISIBLE);
                        mLoadingBar.setVisibility(View.GONE);
                        mMainLayout.setVisibility(View.GONE);
                        return;
                    } else {
                        mEntitiesNames = null;
                        mEntitiesIds = null;
                        mViewPager.setAdapter(null);
                        updateEntities(mService.getEntities(), false);
                    }
                }
            }
        }

        // The web UI page replaces the app's own toolbars, so both are hidden in that mode and
        // shown otherwise.
        if (webUIEnabled) {
            ((MaterialToolbar) findViewById(R.id.toolbar)).setVisibility(View.GONE);
            ((CollapsingToolbarLayout) findViewById(R.id.htab_collapse_toolbar)).setVisibility(View.GONE);
        } else {
            ((MaterialToolbar) findViewById(R.id.toolbar)).setVisibility(View.VISIBLE);
            ((CollapsingToolbarLayout) findViewById(R.id.htab_collapse_toolbar)).setVisibility(View.VISIBLE);
        }

        // The notification badge is only requested when the service is authenticated.
        if (mService != null && mService.getAuthState() == Constants.AUTH_STATE_AUTHENTICATED) {
            setNotificationsCount();
        }
    }

    @Override
    public void onPause() {
        mIsShowing = false;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer takes the back press first. Otherwise, in web UI mode the first fragment
        // gets a chance to handle it, and the activity finishes when that fragment returns false
        // or is not a WebUiFragment.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (Utils.getWebUiEnabled(this)) {
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                if (fragments == null || fragments.isEmpty()) {
                    finish();
                    return;
                }
                final Fragment currentFragment = fragments.get(0);
                if (currentFragment instanceof WebUiFragment) {
                    if (!((WebUiFragment) currentFragment).onBackPressed()) {
                        finish();
                    }
                } else {
                    finish();
                }
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        mDashboardMenu = menu;
        getMenuInflater().inflate(R.menu.dashboard, menu);


        // The voice item is shown only when at least one installed activity resolves the speech
        // recognition intent.
        MenuItem vrItem = menu.findItem(R.id.action_voice_recognition);
        if (vrItem != null) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            PackageManager packageManager = getPackageManager();
            final List<ResolveInfo> activities = packageManager.queryIntentActivities(
                    intent, 0);

            vrItem.setVisible(activities != null && !activities.isEmpty());
        }


        return true;
    }

    /**
     * Shows the MQTT topic that voice recognition uses. The topic is built from the discovery
     * prefix (default "homeassistant") and the tracking name in lower case. For example, prefix
     * "homeassistant" and tracking name "Phone" give
     * "homeassistant/voicerecognition/android_phone_vr/receive".
     */
    private void showVRMQTTDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Chain together various setter methods to set the dialog characteristics

        String trackingName = com.zenmedor.arielacore.common.Utils.getTrackingName(this).toLowerCase();
        String subTopic = "android_" + trackingName + "_vr";


        String discoveryPrefix = Utils.getSharedStringValue(this, "setting_mqtt_discovery", "homeassistant");
        String topic = discoveryPrefix + "/voicerecognition/" + subTopic + "/receive";

        builder.setMessage(topic)
                .setTitle("VR " + getResources().getString(R.string.mqtt_topic));

        // Add the buttons
        builder.setCancelable(true).setPositiveButton(R.string.ok_text, (dialog, id) -> {
            // User clicked OK button
            dialog.dismiss();
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        Intent intent;

        // The notifications screen is the shared fragment host opened with fragment id 2 and a
        // title extra. The drawer items use the same host with other ids.
        if (id == R.id.action_notifications) {
            intent = new Intent(this, BaseFragmentActivity.class);
            intent.putExtra("extra_title", getResources().getString(R.string.notifications_string));
            intent.putExtra("extra_fragment_id", 2);
            startActivity(intent);
        } else if (id == R.id.action_about) {
            showAboutDialog();
            return true;
        } else if (id == R.id.action_voice_recognition) {
            // Recognizer availability is checked again at tap time; if none is found, a toast is
            // shown instead of starting the recognizer.
            PackageManager pm = getPackageManager();
            List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
                    RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);

            if (activities != null && !activities.isEmpty()) {
                Intent rIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                rIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                // Asks for free-form speech. The result comes back in onActivityResult under
                // VOICE_RECOGNITION_REQUEST_CODE.
                startActivityForResult(rIntent, VOICE_RECOGNITION_REQUEST_CODE);
            } else {
                Toast.makeText(this, R.string.no_voice_recognition, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for the voice request is handled. Only the first, most likely
        // match is broadcast with the speech-detected action; other matches are dropped.
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches == null || matches.isEmpty()) {
                return;
            }
            try {
                Intent vrIntent = new Intent();
                vrIntent.setAction("com.zenmedor.ariela.speech.detected");
                vrIntent.putExtra("speech.extra.data", matches.get(0));

                sendBroadcast(vrIntent);
            } catch (Exception e) {
                Log.e(TAG, "onActivityResult: failed to send voice recognition. Error = " + e.toString());
            }

        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each drawer entry either opens a screen (the fragment host with an id: 3 shopping list,
        // 1 server config, 10 support, 11 about through showAboutDialog), a browser, the store or
        // a dialog, or stops the app. Every branch falls through to closing the drawer.
        int id = item.getItemId();
        Intent intent;

        if (id == R.id.nav_shopping_list) {
            intent = new Intent(this, BaseFragmentActivity.class);
            intent.putExtra("extra_title", getResources().getString(R.string.shopping_list_text));
            intent.putExtra("extra_fragment_id", 3);
            startActivity(intent);
        } else if (id == R.id.nav_server_config) {
            intent = new Intent(this, BaseFragmentActivity.class);
            intent.putExtra("extra_title", getResources().getString(R.string.server_config_text));
            intent.putExtra("extra_fragment_id", 1);
            startActivity(intent);
        } else if (id == R.id.nav_map) {
            intent = new Intent(this, MapViewerActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_open_web) {
            String url = Utils.getServerURL(this);
            if (TextUtils.isEmpty(url)) {
                Toast.makeText(this, R.string.server_not_running_text, Toast.LENGTH_LONG).show();
            } else {
                if (Utils.isLovelaceEnabled(this)) {
                    url += "/lovelace";
                }
                try {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "onNavigationItemSelected: exception = " + e.toString());
                }
            }
        } else if (id == R.id.nav_about) {
            showAboutDialog();
        } else if (id ==  R.id.nav_rate_app) {
            rateApplication("");

        } else if (id == R.id.nav_contact) {
            gotoContactForm();
        } else if (id == R.id.nav_exit) {
            // Exit stops the service whatever the background setting is, then finishes the
            // activity.
            if (mService != null) {
                mService.stopService();
            }
            finish();
        } else if (id == R.id.nav_logout) {
            showLogoutDialog();
        } else if (id == R.id.nav_settings) {
            // An empty stored password opens settings directly. Otherwise a dialog asks for it,
            // and settings open only when the typed text equals the stored value exactly.
            String password = Utils.getSharedStringValue(this, "setting_settings_password", "");
            if (TextUtils.isEmpty(password)) {
                //No password. Go to settings
                Intent settingsIntent = new Intent(this, ArielaSettingsActivity.class);
                startActivity(settingsIntent);
            } else {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.password_required);
                builder.setMessage(R.string.enter_password_text);

                final EditText input = new EditText(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                input.setLayoutParams(lp);
                builder.setView(input);
                builder.setPositiveButton(R.string.ok_text, (dialog, which) -> {
                    if (password.equals(input.getText().toString())) {
                        Intent settingsIntent = new Intent(this, ArielaSettingsActivity.class);
                        startActivity(settingsIntent);
                    } else {
                        //Invalid password
                        Toast.makeText(this, R.string.invalid_password_text, Toast.LENGTH_LONG).show();
                    }
                });
                builder.setNegativeButton(R.string.cancel_text, (dialog, which) -> dialog.cancel());
                builder.show();
            }
        } else if (id == R.id.nav_getpro) {
            // Opens the store page of the pro package instead of this app's own page.
            rateApplication("com.zenmedor.arielapro");
        } else if (id == R.id.nav_support_development) {
            intent = new Intent(this, BaseFragmentActivity.class);
            intent.putExtra("extra_title", getResources().getString(R.string.app_support_development));
            intent.putExtra("extra_fragment_id", 10);
            startActivity(intent);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Lists the configured servers from the common settings database. A "create server" entry is
     * put first and, when chosen, opens the server manager screen (fragment id 8). Choosing any
     * other entry stores its database name as the current server and asks the service to switch.
     */
    private void showChangeServerDialog() {
        DBSettings commonDB = new DBSettings(this, "CommonSettings.db");
        // The server list is a JSON array of objects with "server_name" and "server_db" keys. The
        // current server is matched by database name, not by display name.
        String serversString = commonDB.getStringProperty("setting_common_ha_servers", "");
        String currentServer = commonDB.getStringProperty("setting_common_ha_server", "");
        final ArrayList<HAServer> mServers = new ArrayList<>();
        try {
            // On first use a one-entry default list is written to the database. Parsing the
            // still-empty serversString below then throws JSONException, which is logged, and the
            // fallback after the try block adds the same default entry to the dialog.
            if (TextUtils.isEmpty(serversString)) {
                // No servers yet. Create the default one
                JSONArray serversArray = new JSONArray();
                JSONObject serverObject = new JSONObject();
                serverObject.put("server_name", getResources().getString(R.string.default_text));
                serverObject.put("server_db", "ArielaSettings.db");
                serversArray.put(serverObject);
                commonDB.setStringProperty("setting_common_ha_servers", serversArray.toString());
                commonDB.setStringProperty("setting_common_ha_server", "ArielaSettings.db");
            }
            JSONArray serversArray = new JSONArray(serversString);
            for (int i = 0; i < serversArray.length(); i++) {
                JSONObject serverObject = serversArray.getJSONObject(i);
                if (serverObject == null) {
                    continue;
                }
                // getString throws when a key is missing. That ends the loop, but servers already
                // added stay in the list.
                String serverName = serverObject.getString("server_name");
                String serverDB = serverObject.getString("server_db");
                boolean isCurrent = currentServer.equals(serverDB);
                HAServer server = new HAServer(serverName, serverDB, isCurrent);
                mServers.add(server);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "initServersList: exception = " + e.toString());
        }
        // The dialog never offers an empty server list: a default entry pointing at
        // "ArielaSettings.db" is added when nothing was parsed.
        if (TextUtils.isEmpty(serversString) || mServers.isEmpty()) {
            HAServer server = new HAServer(getResources().getString(R.string.default_text),
                    "ArielaSettings.db", true);
            mServers.add(server);
        }

        HAServer mCreateServerItem = new HAServer(getResources()
                .getString(R.string.create_server_text),
                "ArielaSettings.db", true);

        // Because the create entry sits at index 0 of the same list, a dialog index maps directly
        // to mServers.get(item).
        mServers.add(0, mCreateServerItem);

        CharSequence[] charSequenceServersArray = new CharSequence[mServers.size()];
        for (int i = 0; i < mServers.size(); i++) {
            charSequenceServersArray[i] = mServers.get(i).getName();
        }

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.switch_server_title);
        builder.setItems(charSequenceServersArray, (dialog, item) -> {
            if (item == 0) {
                // Create server item
                Intent intent = new Intent(this, BaseFragmentActivity.class);
                intent.putExtra("extra_title", getResources().getString(R.string.home_assistant_servers));
                intent.putExtra("extra_fragment_id", 8);
                startActivity(intent);
                return;
            }

            HAServer server = mServers.get(item);
            DBSettings dbSettings = new DBSettings(this, "CommonSettings.db");
            // The selected database name is stored before the current database is closed and the
            // service is told to switch.
            dbSettings.setStringProperty("setting_common_ha_server", server.getServerDB());

            ServiceClient serviceClient = ServiceClient.getInstance(this);
            com.zenmedor.arielacore.common.Utils.closeCurrentDB();
            serviceClient.switchServer();
        });
        builder.show();
    }

    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.logout_text_info)
                .setTitle(R.string.logout_text);
        // The positive button only dismisses; the negative button performs the logout.
        builder.setCancelable(true).setPositiveButton(R.string.cancel_text, (dialog, id) -> dialog.dismiss());
        builder.setNegativeButton(R.string.logout_text, (dialog, which) -> {

            // Logout clears the stored server address, external address, password, temporary flag
            // and Wi-Fi network. It then opens the splash screen, stops the service and finishes.
            Utils.setSharedValue(this, "ha_server_key", "");
            Utils.setSharedValue(this, "ha_server_external_key", "");
            Utils.setSharedValue(this, "ha_server_password_key", "");
            Utils.setSharedBooleanValue(this, "ha_server_temporary_key", false);
            Utils.setSharedValue(this, "server_wifi_network_key", "");

            Intent intent = new Intent(this, ArielaSplashActivity.class);
            startActivity(intent);

            if (mService != null) {
                mService.stopService();
            }
            dialog.dismiss();
            finish();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * An empty package name targets this app's own store page; any other name targets that
     * package. When no app handles the market URI, the same page is opened as a web store URL;
     * that second start is not wrapped in a try block.
     */
    private void rateApplication(String pro_package_name) {
        Uri uri;
        if (TextUtils.isEmpty(pro_package_name)) {
            uri = Uri.parse("market://details?id=" + this.getPackageName());
        } else {
            uri = Uri.parse("market://details?id=" + pro_package_name);
        }
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // To count with Play market backstack, After pressing back button,
        // to taken back to our application, we need to add following flags to intent.
        int currentApiVersion = Build.VERSION.SDK_INT;
        // These flags need API 21 (LOLLIPOP), so older versions open the market intent without
        // them.
        if (currentApiVersion >= Build.VERSION_CODES.LOLLIPOP) {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            if (TextUtils.isEmpty(pro_package_name)) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())));
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + pro_package_name)));
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        // Call onTouchEvent of SimpleGestureFilter class
        mGestureFilter.onTouchEvent(me);
        return super.dispatchTouchEvent(me);
    }

    private void gotoContactForm() {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Contact: " + this.getPackageName());
        // The debug log written in onCreate is attached only when read permission is granted and
        // the file exists.
        if (Utils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE, this)) {
            String log_path = getExternalFilesDir(null) + "/" + "ariela_logfile" + ".log";
            File logFile = new File(log_path);
            if (logFile.exists()) {
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logFile));
            }
        }

        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Log.e(TAG, "gotoContactForm: exception = " + ex.toString());
        }
    }

    private void showAboutDialog() {
        Intent intent = new Intent(this, BaseFragmentActivity.class);
        intent.putExtra("extra_title", getResources().getString(R.string.about_text));
        intent.putExtra("extra_fragment_id", 11);
        startActivity(intent);
    }

    /**
     * Builds the pager pages and names for the current mode. An unforced call returns when pages
     * already exist (mEntitiesNames not null). Web UI mode gets one page with no tabs. Group mode
     * gets one page per group name from HassUtils, or a single home page when there are none.
     * Lovelace mode fetches the config asynchronously and builds one tab per enabled view on the
     * UI thread.
     */
    private void updateEntities(Map<String, Entity> entities, boolean forceUpdate) {
        boolean lovelace = Utils.isLovelaceEnabled(this);

        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "updateEntities: isLovelace = " + lovelace);
        }
        if (!forceUpdate && mEntitiesNames != null) {
            Log.e(TAG, "updateEntities: entities already created");
            return;
        }

        boolean webUIEnabled = Utils.getWebUiEnabled(this);
        // Web UI mode always has exactly one page, labelled with the home text, and hides both the
        // tab strip and the toolbars.
        if (webUIEnabled) {
            List<String> webUiWhiteList = new ArrayList<>();
            HassUtils.extractGroupsName(entities, webUiWhiteList);
            mEntitiesNames = new String[1];
            mEntitiesNames[0] = getString(R.string.home_text);

            mEntitiesIds = new String[1];
            mEntitiesIds[0] = getString(R.string.home_text);

            ArrayList<TabItem> tabItems = new ArrayList<>();
            TabItem tabItem = new TabItem("", "", "group.default_view", -1);
            tabItems.add(tabItem);
            SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(tabItems, getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            mViewPager.setAdapter(sectionsPagerAdapter);
            // The tab views are hidden inside a try block, so a lookup or cast failure is only
            // logged.
            try {
                ((RelativeLayout) findViewById(R.id.tabsLayout)).setVisibility(View.GONE);
                ((RecyclerView) findViewById(R.id.tabsRecycle)).setVisibility(View.GONE);
            } catch (Exception e) {
                Log.e(TAG, "updateEntities: exception = " + e.toString());
            }
            mConnectionLostLayout.setVisibility(View.GONE);
            mLoadingBar.setVisibility(View.GONE);
            mMainLayout.setVisibility(View.VISIBLE);

            ((MaterialToolbar) findViewById(R.id.toolbar)).setVisibility(View.GONE);
            ((CollapsingToolbarLayout) findViewById(R.id.htab_collapse_toolbar)).setVisibility(View.GONE);
        } else {
            mAppBarLayout.setVisibility(View.VISIBLE);
            if (!lovelace) {
                List<String> tabsWhiteList = new ArrayList<>();
                HassUtils.extractGroupsName(entities, tabsWhiteList);
                ArrayList<TabItem> tabItems = new ArrayList<>();

                // With no groups there is a single home page. tabItems stays empty, so createTabs
                // hides the tab strip while getCount still reports one page from mEntitiesIds.
                if (tabsWhiteList.isEmpty()) {
                    mEntitiesNames = new String[1];
                    mEntitiesNames[0] = getString(R.string.home_text);

                    mEntitiesIds = new String[1];
                    mEntitiesIds[0] = getString(R.string.home_text);
                } else {
                    mEntitiesNames = new String[tabsWhiteList.size()];
                    mEntitiesIds = new String[tabsWhiteList.size()];
                    for (int i = 0; i < tabsWhiteList.size(); i++) {
                        Log.e(TAG, "XYZ --> item = " + tabsWhiteList.get(i));
                        // Each whitelisted name is looked up as "group." plus the name. A
                        // "default_view" name with no matching entity still gets a home tab bound
                        // to "group.default_view".
                        Entity entity = entities.get("group." + tabsWhiteList.get(i));
                        if ("default_view".equals(tabsWhiteList.get(i)) && entity == null) {
                            mEntitiesNames[i] = getString(R.string.home_text);
                            TabItem tabItem = new TabItem(mEntitiesNames[i], "", "group.default_view", i);
                            tabItems.add(tabItem);
                            mEntitiesIds[i] = tabsWhiteList.get(i);

                        } else if (entity != null) {
                            String friendlyName;
                            // Naming for the default view: a friendly name of literally
                            // "default_view", or an empty one, is shown as the home text; any
                            // other friendly name is used as is.
                            if ("default_view".equals(tabsWhiteList.get(i))) {
                                if (!TextUtils.isEmpty(entity.getFriendlyName())) {

                                    if ("default_view".equals(entity.attributes.getString("friendly_name"))) {
                                        mEntitiesNames[i] = getString(R.string.home_text);
                                    } else {
                                        mEntitiesNames[i] = entity.getFriendlyName();
                                    }

                                } else {
                                    mEntitiesNames[i] = getString(R.string.home_text);
                                }
                                friendlyName = mEntitiesNames[i];
                            } else {
                                if (!TextUtils.isEmpty(entity.getFriendlyName())) {

                                    mEntitiesNames[i] = entity.getFriendlyName();
                                } else {
                                    // Without a friendly name the group name is capitalized, so
                                    // "living_room" is shown as "Living_room".
                                    mEntitiesNames[i] = tabsWhiteList.get(i).substring(0, 1).toUpperCase() + tabsWhiteList.get(i).substring(1);
                                }
                                friendlyName = mEntitiesNames[i];
                            }

                            String icon = "";
                            // The icon defaults to an empty string and is read only when the
                            // attributes contain one; a runtime failure while reading it is
                            // printed and the empty icon kept.
                            if (entity.attributes != null && entity.attributes.has("icon")) {
                                try {
                                    icon = entity.attributes.getString("icon");
                                } catch (RuntimeException jsonException) {
                                    jsonException.printStackTrace();
                                }
                            }
                            // Each tab keeps its group entity id and its position i in the
                            // whitelist.
                            TabItem tabItem = new TabItem(friendlyName, icon, entity.id, i);
                            tabItems.add(tabItem);
                            mEntitiesIds[i] = tabsWhiteList.get(i);
                        }
                    }
                }
                SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(tabItems, getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
                mViewPager.setAdapter(sectionsPagerAdapter);
                createTabs(tabItems);
                mConnectionLostLayout.setVisibility(View.GONE);
                mMainLayout.setVisibility(View.VISIBLE);
                mLoadingBar.setVisibility(View.GONE);
            } else {
                // The Lovelace config arrives in an asynchronous callback. A null config leaves
                // the loading state unchanged.
                mService.getLovelaceConfig(config -> {
                    if (config == null) {
                        Log.e(TAG, "onReceivedLovelaceConfig: null config");
                        return;
                    }
                    // The toolbar title is taken from the config's "title" and falls back to the
                    // dashboard title string. The toolbar update runs on the UI thread.
                    String title = "";
                    if (config.has("title")) {
                        try {
                            title = config.getString("title");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (TextUtils.isEmpty(title)) {
                        title = getResources().getString(R.string.title_activity_dashboard);
                    }

                    String finalTitle = title;
                    runOnUiThread(() -> {
                        try {
                            MaterialToolbar toolbar = findViewById(R.id.toolbar);
                            if (toolbar != null) {
                                toolbar.setTitle(finalTitle);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "onReceivedLovelaceConfig: exception = " + e.toString());
                        }

                    });
                    ArrayList<TabItem> tabItems = new ArrayList<>();
                    try {
                        JSONArray viewsArray = config.getJSONArray("views");
                        for (int i = 0; i < viewsArray.length(); i++) {
                            // Disabled views are skipped but keep their original index in TabItem.
                            // For example, with views 0, 1 and 2 where view 1 is disabled, pages 0
                            // and 1 carry view indexes 0 and 2, and getItem passes 2 as KEY_VALUE
                            // for page 1.
                            if (!Utils.isViewIndexEnabled(this, i)) {
                                Log.e(TAG, "onReceivedLovelaceConfig: view index = " + i + " is not enabled");
                                continue;
                            }
                            JSONObject viewObject = viewsArray.getJSONObject(i);
                            String title1;
                            // The tab label is the first key present among "title", "name" and
                            // "path", falling back to the "unnamed view" text.
                            if (viewObject.has("title")) {
                                title1 = viewObject.getString("title");
                            } else if (viewObject.has("name")) {
                                title1 = viewObject.getString("name");
                            } else if (viewObject.has("path")) {
                                title1 = viewObject.getString("path");
                            } else {
                                title1 = getResources().getString(R.string.unnamed_view_text);
                            }
                            String icon = "";
                            if (viewObject.has("icon")) {
                                icon = viewObject.getString("icon");
                            }
                            // Views with an empty label get no tab. This also keeps the substring
                            // calls below valid, because every kept name has at least one
                            // character.
                            if (!TextUtils.isEmpty(title1)) {
                                tabItems.add(new TabItem(title1, icon, "", i));
                            }
                        }
                    } catch (JSONException e) {
                        // A JSON error stops the loop, but tabs collected before it are still
                        // shown.
                        Log.e(TAG, "onReceivedLovelaceConfig: exception = " + e.toString());
                    }
                    runOnUiThread(() -> {
                        // The arrays are filled on the UI thread just before the adapter is
                        // attached, so getCount sees a length that matches tabItems.
                        // "default_view" is shown as the home text; other names get a capital
                        // first letter, so "kitchen" becomes "Kitchen".
                        mEntitiesNames = new String[tabItems.size()];
                        mEntitiesIds = new String[tabItems.size()];
                        for (int i = 0; i < tabItems.size(); i++) {
                            if ("default_view".equals(tabItems.get(i).mName)) {
                                mEntitiesNames[i] = getResources().getString(R.string.home_text);
                            } else {
                                if (!TextUtils.isEmpty(tabItems.get(i).mName)) {
                                    mEntitiesNames[i] = tabItems.get(i).mName.substring(0, 1).toUpperCase() + tabItems.get(i).mName.substring(1);
                                } else {
                                    mEntitiesNames[i] = "";
                                }
                            }
                            mEntitiesIds[i] = tabItems.get(i).mName.substring(0, 1).toUpperCase() + tabItems.get(i).mName.substring(1);
                        }
                        try {
                            SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(tabItems, getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
                            mViewPager.setAdapter(sectionsPagerAdapter);
                        } catch (Exception e) {
                            Log.e(TAG, "updateEntities: exception = " + e.toString());
                        }
                        createTabs(tabItems);
                        mConnectionLostLayout.setVisibility(View.GONE);
                        mMainLayout.setVisibility(View.VISIBLE);
                        mLoadingBar.setVisibility(View.GONE);
                    });
                });
            }
        }
    }

    /**
     * Returns the tab id reported by the tabs adapter, or -1 while no tab strip has been created,
     * for example in web UI mode.
     */
    public int getActiveLovelaceTab() {
        if (mTabsAdapter != null) {
            return mTabsAdapter.getCurrentTabId();
        }
        return -1;
    }

    /**
     * Builds the horizontal tab strip linked to the pager. The strip is visible only for more than
     * one tab. The bottom-tabs setting places it at the bottom with the page container above it;
     * otherwise it sits at the top with the container below it.
     */
    private void createTabs(List<TabItem> tabs) {
        RecyclerView recyclerView = findViewById(R.id.tabsRecycle);
        recyclerView.setVisibility(tabs.size() > 1 ? View.VISIBLE : View.GONE);
        RelativeLayout tabsLayout = findViewById(R.id.tabsLayout);
        tabsLayout.setVisibility(tabs.size() > 1 ? View.VISIBLE : View.GONE);

        boolean bottomTabs = Utils.getSharedBooleanValue(this,
                "settings_show_tabs_bottom", false);

        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "createTabs: bottom tabs = " + bottomTabs);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        params.addRule(bottomTabs ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
        tabsLayout.setLayoutParams(params);

        LinearLayout containerLayout = findViewById(R.id.container_layout);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );

        containerParams.addRule(bottomTabs ? RelativeLayout.ABOVE : RelativeLayout.BELOW, R.id.tabsLayout);
        containerLayout.setLayoutParams(containerParams);

        // The adapter ties tab taps to the pager, and a long press on a tab is routed to
        // onTabLongClickListener with the tab's position and entity name.
        mTabsAdapter = new TabsAdapter(this, recyclerView,
                mViewPager,
                tabs,
                (position, entityName) -> onTabLongClickListener(position, entityName));

        LinearLayoutManager horizontalLayoutManagaer = new LinearLayoutManager(DashboardActivity.this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(horizontalLayoutManagaer);

        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);

        recyclerView.setAdapter(mTabsAdapter);
    }

    /**
     * Purchase updates are ignored. The subscription state is read only once per onCreate through
     * queryPurchases.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {
    }

    @Override
    public void onWebsocketConnected() {
        // A new connection refreshes the notification badge.
        setNotificationsCount();
    }

    @Override
    public void onWebsocketDisconnected() {

        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "onWebsocketDisconnected");
        }
        // A disconnect shows the connection-lost screen and detaches the pager. Clearing
        // mEntitiesNames lets the next entity delivery rebuild the pages.
        mLoadingBar.setVisibility(View.GONE);
        mConnectionLostLayout.setVisibility(View.VISIBLE);
        mMainLayout.setVisibility(View.GONE);
        mEntitiesNames = null;

        mViewPager.setAdapter(null);
        if (mIsShowing) {
            Toast.makeText(this, R.string.server_not_running_text, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onEntitiesAvailable(Map<String, Entity> entityMap) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "onEntitiesAvailable: called");
        }
        // An unforced update, so only the first delivery after a reset builds pages; later
        // deliveries are ignored here.
        updateEntities(entityMap, false);
    }

    @Override
    public void onEntityUpdated(Entity entity) {
        if (entity == null) {
            return;
        }
        // Group changes refresh tab labels only in group mode, and only once a tab strip exists.
        if (entity.isGroup() && !mLovelaceEnabled && mTabsAdapter != null) {
            mTabsAdapter.updateFromEntity(entity);
        }
    }

    @Override
    public void onServiceConnected() {
        // An unauthenticated service is told to connect. Otherwise pages are built from the
        // entities it already holds, if there are any.
        if (mService.getAuthState() == Constants.AUTH_STATE_NOT_AUTHENTICATED) {
            // Connect now.
            mService.connectServer();
        } else {
            Map<String, Entity> entityMap = mService.getEntities();
            if (entityMap != null && !entityMap.isEmpty()) {
                updateEntities(entityMap, false);
            }
        }
    }

    @Override
    public void onSwitchServerEvent() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "onSwitchServerEvent: called");
        }
        // A server switch restarts from the splash screen, stops the service and finishes this
        // activity, so the new server starts from a fresh connection.
        Intent intent = new Intent(this, ArielaSplashActivity.class);
        startActivity(intent);

        if (mService != null) {
            mService.stopService();
        }
        finish();
    }

    @Override
    public void onLovelaceConfigurationChanged() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "onLovelaceConfigurationChanged: called");
        }
        // Forced, so the pages are rebuilt even though they already exist.
        updateEntities(mService.getEntities(), true);
    }

    private void onTabLongClickListener(int index, String entityId) {
        // In group mode, a tab with an entity id opens the entity editor once the entity's
        // configuration has been retrieved. In Lovelace mode, or for a tab without an id, the view
        // editor opens for the given index.
        if (!mLovelaceEnabled && !TextUtils.isEmpty(entityId)) {
            HassUtils.retrieveEntityConfiguration(this, entityId, config -> {
                Entity entity = mService.getEntityById(entityId);
                if (entity == null) {
                    Log.e(TAG, "onTabLongClickListener: null entity");
                    return;
                }
                EntityEditorDialog dialog = new EntityEditorDialog(this, entity, config);
                dialog.show();
            });
        } else {
            LovelaceViewEditorDialog dialog = new LovelaceViewEditorDialog(index, this);
            dialog.show();
        }

    }

    @Override
    public void onSwipe(int direction) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "onSwipe: mCanSendSwipeInfo = " + mCanSendSwipeInfo);
        }
        // Swipes reach the page only when the drawer is closed, the swipe setting (default on) is
        // enabled, and the first fragment is a WebUiFragment; errors are logged.
        if (!mCanSendSwipeInfo) {
            return;
        }
        if (!Utils.getSharedBooleanValue(this, "settings_swipe_webui", true)) {
            Log.e(TAG, "onSwipe: swipe is disabled");
            return;
        }

        try {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (fragments == null || fragments.isEmpty()) {
                return;
            }
            final Fragment currentFragment = fragments.get(0);
            if (!(currentFragment instanceof WebUiFragment)) {
                return;
            }
            ((WebUiFragment)currentFragment).onSwipe(direction);
        } catch (Exception e) {
            Log.e(TAG, "onSwipe: exception = " + e.toString());
        }
    }

    /**
     * Creates one fragment per page, with the page count taken from the activity's mEntitiesIds.
     * The fragment type is chosen from the settings at the time each page is created.
     */
    private class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        private List<TabItem> mTabEntities;

        SectionsPagerAdapter(ArrayList<TabItem> list, FragmentManager fragmentManager, int behavior) {
            super(fragmentManager, behavior);
            mTabEntities = list;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes the pager discard and recreate every page when it refreshes,
            // instead of keeping old fragments.
            return POSITION_NONE;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            if (Utils.getWebUiEnabled(DashboardActivity.this)) {
                return new WebUiFragment();
            }
            // Lovelace pages receive the original view index, not the pager position. Only the
            // first page is told to show entities.
            if (Utils.isLovelaceEnabled(DashboardActivity.this)) {
                LovelaceHomeFragment tabFragment = new LovelaceHomeFragment();
                Bundle args = new Bundle();
                args.putInt("KEY_VALUE", mTabEntities.get(position).mTabIndex);
                args.putBoolean("KEY_SHOW_ENTITIES", position == 0);
                tabFragment.setArguments(args);
                return tabFragment;
            }
            DashBoardHomeFragment tabFragment = new DashBoardHomeFragment();
            Bundle args = new Bundle();
            // Group pages receive the group name stored for this position in mEntitiesIds.
            args.putString("KEY_VALUE", mEntitiesIds[position]);
            tabFragment.setArguments(args);
            return tabFragment;
        }

        @Override
        public int getCount() {
            // mEntitiesIds must be set before the adapter is attached; every updateEntities branch
            // fills it before calling setAdapter.
            return mEntitiesIds.length;
        }
    }
}
