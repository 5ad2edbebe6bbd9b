/*
 * First setup screen: it slides the logo and two text views in, and its Next button moves on to
 * LocalNetworkSetupFragment. It also asks ImageUtils for an icon link and ignores the result, and
 * sets the "setting_lovelace_ui" shared boolean to true. When the core DEBUG flag or the app's
 * debug mode is on and both storage permissions are held, it recreates a log file in the app's
 * external files directory and starts logcat capture into it.
 */
package com.zenmedor.ariela.fragments.setup;

import android.Manifest;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;
import com.zenmedor.arielacore.api.icons.ImageUtils;

import java.io.File;
import java.io.IOException;

public class IntroSetupFragment extends BaseConfigFragment {

    private static final String TAG = Utils.makeTAG(IntroSetupFragment.class);

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_ariela_setup_intro;
    }

    @Override
    protected void onViewCreated() {
        final ImageView logoImage = findViewById(R.id.haLogoImg);
        final Animation slideInLeftAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.anim_slide_in_left);
        if (logoImage != null) {
            logoImage.startAnimation(slideInLeftAnimation);
        }
        final TextView homeText = findViewById(R.id.homeTextView);
        final TextView haText = findViewById(R.id.assistantTextView);
        // One Animation object is started on both text views so they slide in together.
        final Animation slideInRightAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.anim_slide_in_right);
        if (homeText != null) {
            homeText.startAnimation(slideInRightAnimation);
        }
        if (haText != null) {
            haText.startAnimation(slideInRightAnimation);
        }
        final Button button = findViewById(R.id.btnNext);
        if (button != null) {
            // Next always adds a new LocalNetworkSetupFragment.
            button.setOnClickListener(v -> addAndShowFragment(new LocalNetworkSetupFragment()));
        }
        // The returned link is discarded; any exception is logged and setup continues.
        try {
            ImageUtils.getInstance(mActivity).getMDIImageLink("mdi:home");
        } catch (Exception e) {
            Log.e(TAG, "updateViews: exception = " + e.toString());
        }
        // Written every time this view is created, overwriting any earlier value.
        Utils.setSharedBooleanValue(mActivity, "setting_lovelace_ui", true);

        // Without either debug switch the method returns here, and no log file is touched.
        if (!com.zenmedor.arielacore.common.Utils.DEBUG && !Utils.isDebugModeEnabled(mActivity)) {
            Log.e(TAG, "onCreate: debug mode not enabled");
            return;
        }
        if (Utils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE, mActivity) &&
                Utils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, mActivity)) {
            String logFilePath = mActivity.getExternalFilesDir(null) + "/ariela_logfile.log";
            File logFile = new File(logFilePath);
            try {
                // Deleting and then creating the file gives each run an empty log before
                // launchLogcat writes to it; the delete result is not checked.
                if (logFile.exists()) logFile.delete();
                logFile.createNewFile();
                Utils.launchLogcat(logFilePath);
            } catch (IOException e) {
                Log.e(TAG, "onCreate: Failed to create log = " + e.toString());
            }
            // The path is logged even when file creation failed.
            Log.e(TAG, "onCreate: Log path = " + logFilePath);
        } else
            Log.e(TAG, "onCreate: read storage permission not enabled");
    }


}
