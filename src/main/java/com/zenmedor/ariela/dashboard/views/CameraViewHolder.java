/*
 * Binds a camera entity to a dashboard row: it shows the entity's friendly name and an image
 * fetched asynchronously, and opens a live stream on tap. The click listener is set once in the
 * constructor but reads the holder's current entity when clicked, so a recycled row opens the
 * entity bound to it at that moment. With a GroupFragment the stream opens as a fragment inside
 * it; without one, BaseFragmentActivity is started instead.
 */
package com.zenmedor.ariela.dashboard.views;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenmedor.ariela.BaseFragmentActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.dashboard.fragments.GroupFragment;
import com.zenmedor.ariela.dashboard.infofragments.CameraStreamingFragment;
import com.zenmedor.ariela.view.viewholders.TextViewHolder;
import com.zenmedor.arielacore.api.icons.ImageUtils;

public class CameraViewHolder extends TextViewHolder {
    private static final String TAG = Utils.makeTAG(CameraViewHolder.class);

    private GroupFragment mGroupFragment;

    public CameraViewHolder(View view, GroupFragment fragment) {
        super(view);
        mGroupFragment = fragment;
        final RelativeLayout cameraParent = view.findViewById(R.id.camera_parent);
        cameraParent.setOnClickListener(v -> {
            Log.e(TAG, "onClick: parent = " + (mGroupFragment != null)) ;
            if (mGroupFragment != null) {
                CameraStreamingFragment cameraFragment = new CameraStreamingFragment();
                Bundle args = new Bundle();
                // Same key as the Intent extra below, so the stream receives the entity id under
                // one name on both paths.
                args.putString("extra_entity_id", entity.id);
                cameraFragment.setArguments(args);
                mGroupFragment.addAndShowFragment(cameraFragment);
            } else {
                final Intent intent = new Intent(mContext, BaseFragmentActivity.class);
                // 9 selects the camera streaming fragment
                intent.putExtra("extra_fragment_id", 9);
                intent.putExtra("extra_entity_id", entity.id);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    protected void updateViews() {
        if (name != null)
            name.setText(entity.getFriendlyName());
        try {
            // The drawable arrives in a callback; a null result falls back to the no-camera
            // placeholder, so a failed load still replaces any image left from the row's previous
            // entity.
            ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity, obj -> {
                if (logo == null) {
                    Log.e(TAG, "updateViews: holder no longer attached to window");
                    return;
                }
                if (obj == null) {
                    Log.e(TAG, "updateViews: failed to retrieve image");
                    logo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.no_camera_image));
                } else
                    logo.setImageDrawable(obj);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
