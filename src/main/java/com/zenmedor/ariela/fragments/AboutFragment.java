/*
 * Fills the About screen and wires its buttons. onViewCreated builds one text block from the app
 * name, the installed version name, a fixed build-time string and the website. It then attaches
 * click handlers: the support button starts BaseFragmentActivity with a title and fragment id, and
 * every other button hands a fixed link to openURL. Each view lookup is null-checked, so a layout
 * that lacks a view simply skips that part.
 */
package com.zenmedor.ariela.fragments;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.zenmedor.ariela.BaseFragmentActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;

public class AboutFragment extends BaseConfigFragment {
    private static final String TAG = Utils.makeTAG(AboutFragment.class);

    /**
     * Link targets for the buttons below, each opened through openURL.
     */
    private static final String DOCUMENTATION_URL = "http://docs.example/";
    private static final String CHANGELOG_URL = "http://docs.example/change-log/";
    private static final String FACEBOOK_URL = "https://www.facebook.com/example-page/";
    private static final String TWITTER_URL = "https://twitter.com/example_account";
    private static final String PATREON_URL = "https://www.patreon.com/example_creator";
    private static final String TRANSLATE_URL = "https://github.com/example-dev/example-app";

    @Override
    protected void onViewCreated() {
        // Default shown when the package lookup fails and the catch below leaves this value in
        // place.
        String appVersion = getString(R.string.unknown_text);

        try {
            // Flags 0 ask for basic package info only, which is enough for versionName.
            PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        // A literal, not read from the package, so it only changes when this line does.
        String buildTime = "2020-04-22 11:36:55";
        
        String aboutAppString =
                getString(R.string.app_name) + "\nVersion: " + appVersion +
                        "\nBuild Time: " + buildTime + "\nWebsite: http://docs.example/";

        TextView aboutView = (TextView) findViewById(R.id.aboutAppView);
        if(aboutView != null) {
            aboutView.setText(aboutAppString);
        }
        
        MaterialButton support = (MaterialButton) findViewById(R.id.buttonSupport);
        if(support != null) {
            support.setOnClickListener(v -> {
                final Intent intent = new Intent(mActivity, BaseFragmentActivity.class);
                // Title for the started activity, taken from the support-development string.
                intent.putExtra("extra_title", getResources().getString(R.string.app_support_development));
                // 10 selects the app support fragment
                intent.putExtra("extra_fragment_id", 10);
                startActivity(intent);
            });
        }

        MaterialButton doc = (MaterialButton) findViewById(R.id.buttonDocumentation);
        if(doc != null) {
            doc.setOnClickListener(v -> openURL(DOCUMENTATION_URL));
        }

        MaterialButton changeLog = (MaterialButton) findViewById(R.id.buttonChangeLog);
        if(changeLog != null) {
            changeLog.setOnClickListener(v -> openURL(CHANGELOG_URL));
        }

        MaterialButton translate = (MaterialButton) findViewById(R.id.buttonTranslate);
        if(translate != null) {
            translate.setOnClickListener(v -> openURL(TRANSLATE_URL));
        }

        MaterialButton fb = (MaterialButton) findViewById(R.id.buttonFacebook);
        if(fb != null)
            fb.setOnClickListener(v -> openURL(FACEBOOK_URL));

        MaterialButton twit = (MaterialButton) findViewById(R.id.buttonTwitter);
        if(twit != null) {
            twit.setOnClickListener(v -> openURL(TWITTER_URL));
        }

        MaterialButton patreon = (MaterialButton) findViewById(R.id.buttonPatreon);
        if(patreon != null) {
            patreon.setOnClickListener(v -> openURL(PATREON_URL));
        }
    }

    private void openURL(String url) {
        try {
            // ACTION_VIEW lets any installed app handle the link; if none can, startActivity
            // throws, the exception is logged and the tap has no effect.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Log.e(TAG, "openURL: exception = " + e.toString());
        }
    }

    @Override
    protected int getLayoutRes() {
        // Layout holding aboutAppView and every button looked up in onViewCreated.
        return R.layout.fragment_about_ariela;
    }

}
