/*
 * Shows a web page card. The address comes from the card's "url" attribute and loads into a
 * WebView with JavaScript on, under an optional title taken from the "title" attribute. Links
 * followed inside the page load in the same WebView.
 */
package com.zenmedor.ariela.view.lovelace;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;

public class LovelaceIFrameViewHolder extends LovelaceGroupViewHolder {
    private static final String TAG = Utils.makeTAG(LovelaceIFrameViewHolder.class);

    private WebView mWebView;
    private TextView mCardtitle;

    public LovelaceIFrameViewHolder(View itemView) {
        super(itemView);
        mWebView = itemView.findViewById(R.id.webview);
        mCardtitle = itemView.findViewById(R.id.cardTitle);
    }

    /**
     * Returns the card attribute as a string, or "" if reading it throws; the result is also
     * logged in debug builds.
     */
    private String getEntityAttrib(String attrib) {
        String res = "";
        try {
            res = entity.attributes.getString(attrib);
        } catch (Exception e) {
            Log.e(TAG, "getEntityAttrib: exception = " + e.toString());
        }
        if(com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "getEntityAttrib: attrib = " + attrib + " res = " + res);
        return res;
    }

    @Override
    protected void updateViews() {
        if(com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "updateViews: called");

        // A missing or empty "title" attribute hides the title view rather than showing a blank
        // line.
        if (mCardtitle != null) {
            String title = getEntityAttrib("title");
            if (TextUtils.isEmpty(title)) {
                mCardtitle.setVisibility(View.GONE);
            } else {
                mCardtitle.setText(title);
                mCardtitle.setVisibility(View.VISIBLE);
            }
        } else {
            Log.e(TAG, "updateViews: null title view");
        }
        // Loading about:blank first replaces any page left from an earlier bind before the card's
        // own URL is loaded.
        mWebView.loadUrl("about:blank");
        mWebView.setVisibility(View.VISIBLE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The clients are set again on every bind; the custom client keeps navigation inside this
        // WebView.
        mWebView.setWebViewClient(new MyCustomWebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.loadUrl(getEntityAttrib("url"));
    }

    private class MyCustomWebViewClient extends WebViewClient {

        /**
         * Loads every requested URL in the same view and returns true, so navigation is not handed
         * to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        /**
         * Both page callbacks only defer to WebViewClient.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

    }
}
