/*
 * Shows the server's web dashboard in a HassWebView hosted by DashboardActivity. Each time the
 * view is created, initUI registers with the shared ServiceClient, sets up the settings button, an
 * SSL error prompt, pull-to-refresh and an ad banner, then loads the server URL, adding a lovelace
 * path when that mode is on. Callers drive navigation through onBackPressed and onSwipe. The
 * mIsVisible flag, set in onResume and onPause, gates the SSL dialog and ad retries.
 * onServiceConnected reads the lovelace config to set mMaximumTabs, which onSwipe uses to clamp
 * the tab index.
 */
package com.zenmedor.ariela.fragments.dashboard;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zenmedor.ariela.ArielaSettingsActivity;
import com.zenmedor.ariela.DashboardActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.HassWebView;
import com.zenmedor.ariela.common.SimpleGestureFilter;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.service.IServiceClientCallback;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.Map;

import org.json.JSONException;

public class WebUiFragment extends Fragment implements IServiceClientCallback {

    private static final String TAG = Utils.makeTAG(WebUiFragment.class);
    /**
     * Shared-preference key that becomes true once the user accepts an SSL prompt; from then on
     * every later SSL error proceeds without asking.
     */
    private static final String SETTING_SSL_CERTIFICATE_SHOWN = "setting_ssl_certificate_shown";

    private HassWebView mWebView;
    private View mView;
    private DashboardActivity mActivity;

    private SwipeRefreshLayout swipeRefreshLayout;
    private AdView mAdView = null;

    private ServiceClient mClient;
    /**
     * Tab index sent to the web view, kept between 0 and mMaximumTabs - 1 by onSwipe.
     */
    private int mCurrentTab = 0;
    /**
     * Stays 0 until onServiceConnected receives a lovelace config with a views array.
     */
    private int mMaximumTabs = 0;

    /**
     * True only between onResume and onPause.
     */
    private boolean mIsVisible;

    private AlertDialog mSSLErrorDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a DashboardActivity is accepted; the cast reference serves as the Context for
        // preferences, dialogs and intents.
        if (context instanceof DashboardActivity) {
            mActivity = (DashboardActivity) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement DashboardActivity");
        }
    }

    @Override
    public void onDetach() {
        // Unregisters so the shared client stops calling back into a detached fragment.
        if (mClient != null) mClient.removeListener(this);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused, but initUI runs on every call, so listener
        // registration and the URL load repeat.
        if(mView == null)
            mView = inflater.inflate(R.layout.fragment_layout_webui, container, false);

        initUI();

        return mView;
    }

    @Override
    public void onPause() {
        mIsVisible = false;
        // A dialog left open would outlive the paused screen, and onResume does not reopen it.
        if(mSSLErrorDialog != null && mSSLErrorDialog.isShowing()) {
            mSSLErrorDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsVisible = true;
        reloadAds();

        FloatingActionButton fab = findViewById(R.id.fab);
        if (fab != null)
            fab.setVisibility(Utils.getSharedBooleanValue(mActivity, "settings_quick_settings_webui", true) ? View.VISIBLE : View.GONE);
    }

    /**
     * When ads are enabled, a new request is made, and the banner is shown later by onAdLoaded.
     * Otherwise the banner is hidden.
     */
    private void reloadAds() {
        if(Utils.getAdsEnabled(mActivity)) {
            if(mAdView != null) {
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        } else {
            if(mAdView != null) {
                mAdView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up views in the fragment layout, so it only works after onCreateView has set mView.
     */
    public final <T extends View> T findViewById(int id) {
        return mView.findViewById(id);
    }

    /**
     * The web view gets the first chance to consume the key, then its page history; false tells
     * the caller to handle back itself.
     */
    public boolean onBackPressed() {
        if (mWebView != null && mWebView.onBackPressed())
            return true;

        if (mWebView != null) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            }
        }

        return false;
    }

    private void initUI() {
        // Registration is what lets onServiceConnected fetch the lovelace config.
        mClient = ServiceClient.getInstance(mActivity);
        mClient.addListener(this);

        // The header belongs to the activity layout, so it is hidden while this fragment shows.
        ImageView header = mActivity.findViewById(R.id.htab_header);
        if(header != null)
            header.setVisibility(View.GONE);

        FloatingActionButton fab = findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(view -> startActivity(new Intent(mActivity, ArielaSettingsActivity.class)));
        }

        mWebView = findViewById(R.id.webview);
        if (mWebView != null) {
            mWebView.setHideAdminMenuItems(true);
            mWebView.setAdjustBackKeyBehavior(true);
            mWebView.setOnFinishEventHandler(() -> mActivity.finish());
            mWebView.setOnSSLEventReceiver((handler, error) -> {
                //ignore if in background
                if(!mIsVisible) {
                    Log.e(TAG, "onReceivedSslError: window not foreground");
                    return;
                }

                //onetime accept ssl certificate errors
                if(Utils.getSharedBooleanValue(mActivity, SETTING_SSL_CERTIFICATE_SHOWN, false)) {
                    Log.e(TAG, "onReceivedSslError: ssl certificate already accepted");
                    handler.proceed();
                    return;
                }

                final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                // Only the four listed codes get a specific text; any other keeps the generic
                // message.
                int sslerror = error.getPrimaryError();
                String message = "SSL Certificate error.";
                switch (sslerror) {
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                }
                message += " Do you want to continue anyway?";

                builder.setTitle("SSL Certificate Error");
                builder.setMessage(message);
                // Storing the flag makes the check above skip the dialog for all future SSL
                // errors.
                builder.setPositiveButton(R.string.continue_text, (dialog, which) -> {
                    handler.proceed();
                    Utils.setSharedBooleanValue(mActivity, SETTING_SSL_CERTIFICATE_SHOWN, true);
                });

                builder.setNegativeButton(R.string.cancel_text, (dialog, which) -> {
                    handler.cancel();
                });

                //Show the error dialog
                mSSLErrorDialog = builder.create();
                // The reference is kept so onPause can dismiss the dialog.
                mSSLErrorDialog.show();
            });
            mWebView.setVisibility(View.VISIBLE);
        }

        String dashUrl = Utils.getServerURL(mActivity);

        //is lovelace url set ?
        if(Utils.isLovelaceEnabled(mActivity)) {
            // An empty value or "0" means the default view; a page of "2" gives the server URL
            // followed by /lovelace/2.
            String page = Utils.getSharedStringValue(mActivity, "setting_webui_startup_page", "");
            dashUrl += "/lovelace";
            if(!TextUtils.isEmpty(page) && !page.equals("0")) {
                dashUrl += "/" + page;
            }
            if(com.zenmedor.arielacore.common.Utils.DEBUG) {
                Log.d(TAG, "initUI: custom startup page set = " + page);
            }
        }

        mWebView.loadUrl(dashUrl);

        // One preference controls both whether pull-to-refresh is enabled and whether it is tied
        // to the scroll position.
        final boolean scrollEnable = Utils.getSharedBooleanValue(mActivity, "settings_scroll_refresh_webui", false);
        if (scrollEnable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Enabling refresh only at scroll position 0 keeps the pull gesture from taking
                // over upward scrolls; the listener API needs Android M or later. Older versions
                // keep the fixed setting below.
                mWebView.setOnScrollChangeListener((view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                    swipeRefreshLayout.setEnabled(mWebView.getScrollY() == 0);
                });
            }
        }

        // Assigned after the scroll listener is set, which is fine because that listener only runs
        // once the page scrolls.
        swipeRefreshLayout = findViewById(R.id.refresh_Layout);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(() -> {
                mWebView.reload();
                // The spinner started here is stopped by the page-loaded listener below.
                swipeRefreshLayout.setRefreshing(true);
                reloadAds();
            });
        }
        // Sets the starting state; on Android M or later, the scroll listener changes it
        // afterward.
        swipeRefreshLayout.setEnabled(scrollEnable);
        mWebView.setPageLoadedListener(() -> swipeRefreshLayout.setRefreshing(false));
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        mAdView = findViewById(R.id.adView);
        if(mAdView != null) {
            // Hidden until an ad actually loads, so an empty banner takes no space.
            mAdView.setVisibility(View.GONE);

            // Show the ad view once loaded, retry later when loading fails
            mAdView.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    mAdView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.e(TAG, "onAdFailedToLoad: error = " + errorCode);
                    if(mIsVisible) {
                        // Retries after 600000 ms (10 × 60 × 1000). reloadAds checks the ads
                        // setting again, so a banner turned off in the meantime is hidden instead.
                        new Handler().postDelayed(() -> reloadAds(), 10 * 60 * 1000 /*10 minutes*/);
                    }
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdClosed() {
                }
            });
        }
    }

    public void onSwipe(int dir) {
        // Only logs; the swipe is still applied.
        if(!Utils.isLovelaceEnabled(mActivity)) {
            Log.e(TAG, "onSwipe: not lovelace mode");
        }

        //a left swipe moves to the next tab, any other to the previous one
        if(dir == SimpleGestureFilter.SWIPE_LEFT) {
            ++mCurrentTab;
        } else {
            --mCurrentTab;
        }
        if(mCurrentTab < 0) mCurrentTab = 0;
        else if(mCurrentTab >= mMaximumTabs) mCurrentTab = mMaximumTabs -1;
        if(com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "onSwipe: current tab = " + mCurrentTab + " swipe dir = " + dir + " hasFocus = " + mWebView.isInTouchMode());
        }
        // The web view receives the clamped index directly.
        mWebView.setTabIndex(mCurrentTab);
    }

    /**
     * This callback and the websocket, server-switch and lovelace-change callbacks below have no
     * effect; only onServiceConnected acts.
     */
    @Override
    public void onEntitiesAvailable(Map<String, Entity> entityMap) {

    }

    @Override
    public void onEntityUpdated(Entity entity) {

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

    @Override
    public void onServiceConnected() {
        //get the lovelace configuration and maximum tabs
        mClient.getLovelaceConfig(config -> {
            // A null config leaves mMaximumTabs unchanged.
            if(config == null) {
                Log.e(TAG, "onReceivedLovelaceConfig: null config");
                return;
            }

            try {
                // The tab count is the length of the views array; for example, 4 views allow
                // indices 0 to 3. A missing or non-array key throws, gets logged and leaves the
                // count unchanged.
                mMaximumTabs = config.getJSONArray("views").length();
            } catch (JSONException e) {
                Log.e(TAG, "onReceivedLovelaceConfig: exception = " + e.toString());
            }
        });
    }
};
