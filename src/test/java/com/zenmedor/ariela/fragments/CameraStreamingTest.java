package com.zenmedor.ariela.fragments;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.zenmedor.ariela.BaseFragmentActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.testing.HaTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J12: the camera screen plays the stand-in's stream, or refreshes its still image when there is none. */
@RunWith(RobolectricTestRunner.class)
public class CameraStreamingTest extends HaTest {

    @Test
    public void playsTheStreamOrElseRefreshesTheStillImage() {
        ha.cameraStreamUrl = "/api/hls/front/playlist.m3u8";
        ha.files.put(ha.cameraStreamUrl, "#EXTM3U\n".getBytes());
        bindService();
        BaseFragmentActivity screen = open();
        SimpleExoPlayerView player = screen.findViewById(R.id.ep_video_view);
        waitFor("stream playing", () -> player.getPlayer() != null && player.getPlayer().getPlaybackState() == ExoPlayer.STATE_READY);
        assertEquals(View.GONE, screen.findViewById(R.id.loadingLayout).getVisibility());

        ha.cameraStreamUrl = null;
        ImageView image = open().findViewById(R.id.imageView);
        waitFor("still image", () -> fromStandIn(image.getDrawable()));
        Drawable first = image.getDrawable();
        waitFor("image refreshed", () -> fromStandIn(image.getDrawable()) && image.getDrawable() != first);
    }

    /** The stand-in's camera picture is 64 x 48 (the placeholder is square). */
    private static boolean fromStandIn(Drawable d) {
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 64;
    }

    private BaseFragmentActivity open() {
        return Robolectric.buildActivity(BaseFragmentActivity.class, new Intent(app, BaseFragmentActivity.class)
                .putExtra("extra_fragment_id", 9).putExtra("extra_entity_id", "camera.front_door")).setup().get();
    }
}
