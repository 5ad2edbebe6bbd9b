/*
 * Holder for a camera card. Tapping the card opens BaseFragmentActivity with fragment id 9 and the
 * bound entity's id as extras. updateViews sets the title and loads the entity's image
 * asynchronously into the logo view. When no image comes back, a placeholder drawable is shown
 * instead.
 */
package com.zenmedor.ariela.view.viewholders;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenmedor.ariela.BaseFragmentActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.api.icons.ImageUtils;

        public class CameraViewHolder extends TextViewHolder
        {
            private static final String TAG = Utils.makeTAG(CameraViewHolder.class );

            public CameraViewHolder(View itemView)
            {
                super(itemView);
                RelativeLayout topUIContainer=itemView.findViewById(R.id.camera_parent);
                // The entity is read when the tap happens, so the id passed is that of whichever
                // entity is bound at that moment.
                topUIContainer.setOnClickListener(v ->
                {
                    Intent intent = new Intent(mContext, BaseFragmentActivity.class);
                    intent.putExtra("extra_fragment_id", 9);
                    intent.putExtra("extra_entity_id", entity.id);
                    mContext.startActivity(intent);
                });
            }

            @Override
            protected void updateViews()
            {
                if (name != null)
                    name.setText(entity.getFriendlyName());

                try
                {
                    // The image is delivered to a callback. An exception thrown while starting the
                    // load is caught and printed, so the title set above still shows.
                    ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity
                            , drawable ->
                            {
                                // The logo view is checked inside the callback. If it is null by
                                // the time the image arrives, nothing is drawn.
                                if(logo==null)
                                {
                                    Log.e(TAG, "updateViews: holder no longer attached to window");
                                    return;
                                }

                                // A null drawable means the image could not be fetched, so the
                                // placeholder is shown in its place.
                                if(drawable==null)
                                {
                                    Log.e(TAG, "updateViews: failed to retrieve image");
                                    logo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.no_camera_image));
                                }
                                else
                                {
                                    if (com.zenmedor.arielacore.common.Utils.DEBUG)
                                        Log.d(TAG, "updateViews: drawable = " + (drawable != null));
                                    logo.setImageDrawable(drawable);

                                }
                            });
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        }
