package com.zenmedor.ariela.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.HttpUrl;

/**
 * Web view for the Home Assistant frontend. With a stored long-lived token the page is loaded with
 * external_auth=1 and gets the token through window.externalApp; otherwise the frontend logs in on
 * its own.
 */
public class HassWebView extends WebView {
    public interface OnFinishEventHandler {
        void onFinishEvent();
    }

    public interface OnSSLEventReceiver {
        void onReceivedSslError(SslErrorHandler handler, SslError error);
    }

    public interface PageLoadedListener {
        void onPageLoaded();
    }

    // Hides the configuration and developer tools entries of the sidebar, retrying while the
    // frontend is still rendering.
    private static final String HIDE_ADMIN_JS = "(function(){var n=0;function find(r,s){var e=r.querySelector(s);"
            + "if(e)return e;var a=r.querySelectorAll('*');for(var i=0;i<a.length;i++){if(a[i].shadowRoot){"
            + "e=find(a[i].shadowRoot,s);if(e)return e;}}return null;}(function t(){var sb=find(document,'ha-sidebar');"
            + "if(!sb||!sb.shadowRoot){if(n++<20)setTimeout(t,1000);return;}if(sb.shadowRoot.getElementById('ariela-hide'))return;"
            + "var st=document.createElement('style');st.id='ariela-hide';st.textContent="
            + "'a[data-panel=config],a[data-panel=developer-tools],a[href=\"/config\"],a[href=\"/developer-tools\"]{display:none!important}';"
            + "sb.shadowRoot.appendChild(st);})();})()";

    private boolean mHideAdminMenuItems;
    private boolean mAdjustBackKeyBehavior;
    private OnFinishEventHandler mOnFinishEventHandler;
    private OnSSLEventReceiver mOnSSLEventReceiver;
    private PageLoadedListener mPageLoadedListener;

    public HassWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        addJavascriptInterface(new ExternalApp(), "externalApp");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (mHideAdminMenuItems) {
                    evaluateJavascript(HIDE_ADMIN_JS, null);
                }
                if (mPageLoadedListener != null) {
                    mPageLoadedListener.onPageLoaded();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if (mOnSSLEventReceiver != null) {
                    mOnSSLEventReceiver.onReceivedSslError(handler, error);
                } else {
                    handler.cancel();
                }
            }
        });
    }

    @Override
    public void loadUrl(String url) {
        if (getToken() != null && url != null && url.startsWith(Utils.getServerURL(getContext()))) {
            url += (url.contains("?") ? "&" : "?") + "external_auth=1";
        }
        super.loadUrl(url);
    }

    /**
     * With the adjusted back key, Back goes back inside the page (the frontend keeps its open
     * dialogs in the history). Returns true when Back was used here.
     */
    public boolean onBackPressed() {
        if (mAdjustBackKeyBehavior && canGoBack()) {
            goBack();
            return true;
        }
        return false;
    }

    public void setHideAdminMenuItems(boolean hide) {
        mHideAdminMenuItems = hide;
    }

    public void setAdjustBackKeyBehavior(boolean adjust) {
        mAdjustBackKeyBehavior = adjust;
    }

    public void setOnFinishEventHandler(OnFinishEventHandler handler) {
        mOnFinishEventHandler = handler;
    }

    public void setOnSSLEventReceiver(OnSSLEventReceiver receiver) {
        mOnSSLEventReceiver = receiver;
    }

    public void setPageLoadedListener(PageLoadedListener listener) {
        mPageLoadedListener = listener;
    }

    /**
     * Shows Lovelace view number index of the current dashboard without reloading the page.
     */
    public void setTabIndex(int index) {
        evaluateJavascript("(function(){var p=location.pathname.split('/');var d=p.length>1&&p[1]?p[1]:'lovelace';"
                + "history.replaceState(null,'','/'+d+'/" + index + "');"
                + "window.dispatchEvent(new CustomEvent('location-changed'));})()", null);
    }

    private String getToken() {
        String token = Utils.getSharedStringValue(getContext(), "ha_server_password_key", "");
        boolean isToken = Utils.getSharedBooleanValue(getContext(), "has_server_token_access", false);
        return isToken && !TextUtils.isEmpty(token) ? token : null;
    }

    /**
     * Runs a frontend callback, only while the page is on the configured server.
     */
    private void callback(String script) {
        post(() -> {
            String url = getUrl();
            HttpUrl page = url == null ? null : HttpUrl.parse(url);
            HttpUrl server = HttpUrl.parse(Utils.getServerURL(getContext()));
            if (page == null || server == null || !page.resolve("/").equals(server.resolve("/"))) return;
            evaluateJavascript(script, null);
        });
    }

    private static String callbackName(String message) throws JSONException {
        return new JSONObject(message).getString("callback");
    }

    /**
     * The frontend's external authentication and message bus (window.externalApp).
     */
    private class ExternalApp {
        @JavascriptInterface
        public void getExternalAuth(String message) {
            try {
                String name = callbackName(message);
                String token = getToken();
                String result = token == null ? name + "(false)"
                        : name + "(true," + new JSONObject().put("access_token", token).put("expires_in", 1800) + ")";
                callback(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Called when the user logs out in the frontend; the app is then asked to close.
         */
        @JavascriptInterface
        public void revokeExternalAuth(String message) {
            try {
                callback(callbackName(message) + "(true)");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            post(() -> {
                if (mOnFinishEventHandler != null) mOnFinishEventHandler.onFinishEvent();
            });
        }
    }
}
