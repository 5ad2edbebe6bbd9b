/*
 * Shows one entity full screen, taking its id from the launching intent, either as a looping video
 * stream or as a still image that refreshes itself. An id starting with "http" is played directly.
 * Otherwise a "camera/stream" request is sent through the shared service client, and camera ids
 * first wait for an authenticated connection, which onWebsocketConnected reports. A reply with a
 * URL starts ExoPlayer; any other reply falls back to polling the entity's picture every 500 ms
 * through a main-looper handler. The loading overlay is shown until the player reports READY.
 */
package com.zenmedor.ariela.fragments;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.HassRequest;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.common.Constants;
import com.zenmedor.arielacore.service.IServiceClientCallback;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraStreamingFragment extends BaseConfigFragment implements IServiceClientCallback {
    private static final String TAG = Utils.makeTAG(CameraStreamingFragment.class);

    /**
     * Sent as the user agent by both the OkHttp and the default data source factories in openFile.
     */
    private static final String DATA_AGENT = "Mozilla/5.0 (Linux; U; Android 4.0.3; ko-kr; LG-L160L Build/IML74K) AppleWebkit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
    /**
     * Message id for the still-image refresh loop; handleMessage ignores any other id apart from
     * logging it.
     */
    private static final int MSG_RETRIEVE_PICTURE = 1;

    /**
     * Shared service client; this fragment registers itself as a listener and must unregister in
     * onDestroy.
     */
    private ServiceClient mClient;
    private SimpleExoPlayerView mPlayerView;
    /**
     * Either a direct "http..." URL or an entity id such as one starting with "camera.".
     */
    private String mEntityId;
    /**
     * Null until openFile runs, so onWebsocketDisconnected uses null to mean that no stream was
     * ever started.
     */
    private SimpleExoPlayer mExoPlayer;
    private ImageView mImage;
    private Handler mHandler;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_camera_streaming;
    }

    @Override
    protected void onViewCreated() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG)    Log.d(TAG, "onViewCreated");

        setToolbarVisible(false);

        // A missing extra leaves mEntityId null, which the check below treats like an empty id and
        // closes the activity.
        if (mActivity.getIntent() != null && mActivity.getIntent().hasExtra("extra_entity_id")) {
            mEntityId = mActivity.getIntent().getStringExtra("extra_entity_id");
        }

        if (TextUtils.isEmpty(mEntityId)) {
            Log.e(TAG, "onViewCreated: null or empty media source.");
            mActivity.finish();
            return;
        }

        mPlayerView = (SimpleExoPlayerView) findViewById(R.id.ep_video_view);
        mImage = (ImageView) findViewById(R.id.imageView);

        // The overlay stays up until the player reaches READY or the fallback image path hides it.
        showLoadingLayout(true);

        mClient = ServiceClient.getInstance(mActivity);
        mClient.addListener(this);

        // camera entities need an authenticated connection before the stream can be requested
        if (mClient.getAuthState() == Constants.AUTH_STATE_AUTHENTICATED || !mEntityId.startsWith("camera.")) {
            // Non-camera ids, including direct URLs, do not need authentication and are requested
            // at once.
            retrieveStreamURL();
        } else {
            // The stream request is deferred; onWebsocketConnected calls retrieveStreamURL once
            // the connection is up.
            mClient.connectServer();
        }

        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_RETRIEVE_PICTURE) {
                    retrieveCameraImage();
                } else {
                    Log.e(TAG, "unhandled message = " + msg.what);
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        // The system clears these hide flags when the user interacts, so they are applied again on
        // each resume.
        mActivity.getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public void onDestroy() {
        // Frees the decoder and network resources held by the player; it is null if playback never
        // started.
        if (mExoPlayer != null) {
            mExoPlayer.release();
        }

        if (mClient != null) {
            // Stops service callbacks, such as onWebsocketConnected, from reaching this fragment
            // after it is destroyed.
            mClient.removeListener(this);
        }

        super.onDestroy();
    }

    /**
     * Loads the entity's picture and reschedules itself, so after the first call it keeps polling
     * every 500 ms while the activity is alive.
     */
    private void retrieveCameraImage() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG)    Log.d(TAG, "retrieveCameraImage: called");

        // Can be reached from the request callback, so the view change is posted to the UI thread.
        runOnUiThread(() -> mImage.setVisibility(View.VISIBLE));

        try {
            ImageUtils.getInstance(mActivity).getEntityDrawable(mActivity, mClient.getEntityById(mEntityId),
                                                                drawable -> {
                                        // Returning before rescheduling is what ends the polling
                                        // loop once the activity is going away.
                                        if (mActivity.isFinishing() || mActivity.isDestroyed())
                                            return;

                                        // refresh the still image periodically
                                        mHandler.removeMessages(MSG_RETRIEVE_PICTURE);

                                        // The next refresh is scheduled before the image checks,
                                        // so polling continues even when a fetch returns no
                                        // drawable. Removing pending messages first keeps only one
                                        // refresh queued.
                                        Message m = mHandler.obtainMessage(MSG_RETRIEVE_PICTURE);
                                        mHandler.sendMessageDelayed(m, 500L);

                                        if (mImage == null) {
                                            Log.e(TAG, "retrieveCameraImage: holder no longer attached to window");
                                            return;
                                        }

                                        if (com.zenmedor.arielacore.common.Utils.DEBUG)    Log.d(TAG, "retrieveCameraImage: drawable = " + (drawable != null));
                                        if (drawable == null) {
                                            Log.e(TAG, "retrieveCameraImage: failed to retrieve image");
                                            // Shows a placeholder on failure; the next poll,
                                            // already scheduled, tries again.
                                            mImage.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.no_camera_image));
                                            return;
                                        }

                                        mImage.setImageDrawable(drawable);
                                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resolves the URL to play and starts playback, or switches to the still-image fallback when
     * no URL is returned.
     */
    private void retrieveStreamURL() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG)    Log.d(TAG, "retrieveStreamURL: called");

        // Matches both "http" and "https" URLs, which skip the server request.
        if (mEntityId.startsWith("http")) {
            openFile(mEntityId);
            return;
        }

        mClient.send(new CameraStreamRequest(mEntityId), new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean success, byte[] result, boolean isCompressed) {
                // The reply may arrive compressed, so it is decompressed to text before JSON
                // parsing.
                String message = Utils.getDecompressedText(result, isCompressed);
                Log.e(TAG, "retrieveStreamURL: message = " + message);

                try {
                    JSONObject jsonObject = new JSONObject(message);
                    if (jsonObject.has("result")) {
                        // The returned url is relative and is joined to the configured server URL.
                        // For example, a reply of {"result":{"url":"/x/playlist.m3u8"}} plays
                        // serverURL + "/x/playlist.m3u8", which openFile treats as HLS.
                        String url = jsonObject.getJSONObject("result").getString("url");
                        // Player setup touches views, so it runs on the UI thread.
                        runOnUiThread(() -> openFile(Utils.getServerURL(mActivity) + url));
                        if (com.zenmedor.arielacore.common.Utils.DEBUG)    Log.d(TAG, "retrieveStreamURL: start streaming");
                        return;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "retrieveStreamURL: exception = " + e.toString());
                }

                // Reached when the reply has no "result" key or fails to parse; a "result" object
                // without "url" also throws JSONException and ends up here.
                if (com.zenmedor.arielacore.common.Utils.DEBUG)    Log.d(TAG, "retrieveStreamURL: streaming not supporting, fetching thumb");
                showLoadingLayout(false);
                retrieveCameraImage();
            }
        });
    }

    /**
     * Builds a new player for the URI and starts looping playback; any earlier player is released,
     * so repeated calls such as a second websocket connect replace it.
     */
    private void openFile(String fileUri) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG)    Log.d(TAG, "openFile: filename = " + fileUri);

        // Measures bandwidth during playback.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        DefaultLoadControl loadControl = new DefaultLoadControl();
        if (mExoPlayer != null) {
            mExoPlayer.release();
        }
        mExoPlayer = ExoPlayerFactory.newSimpleInstance(mActivity,
                trackSelector, loadControl);

        // No playback controls are shown; the view only displays the stream.
        mPlayerView.setUseController(false);
        mPlayerView.requestFocus();
        mPlayerView.setPlayer(mExoPlayer);
        Uri videoURI = Uri.parse(fileUri);

        DefaultBandwidthMeter bandwidthMeter1 = new DefaultBandwidthMeter();

        MediaSource mediaSource;
        if (fileUri.startsWith("http")) {
            // This client attaches one fixed cookie to every request and discards any cookies from
            // responses.
            OkHttpClient client = new OkHttpClient.Builder()
                    .cookieJar(new CookieJar() {
                        @Override
                        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {}


                        @Override
                        public List<Cookie> loadForRequest(HttpUrl url) {
                            ArrayList<Cookie> arrays = new ArrayList<>(1);
                            arrays.add(new Cookie.Builder().domain("publicobject.com").path("/").name("cookie-name").value("cookie-value").httpOnly().secure().build());

                            return arrays;
                        }
                    })
                    .build();
            OkHttpDataSourceFactory dataSourceFactory = new OkHttpDataSourceFactory(client, DATA_AGENT, bandwidthMeter1);

            // A ".m3u8" suffix selects HLS; other http URLs are read as a single progressive file.
            if (fileUri.endsWith(".m3u8"))
                mediaSource = new HlsMediaSource(videoURI, dataSourceFactory, 1800000, new Handler(Looper.getMainLooper()), null);
            else
                mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(videoURI);
        } else {
            // Non-http URIs are read through the default data source factory, which covers local
            // and content URIs.
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(mActivity, DATA_AGENT, bandwidthMeter1);
            mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(videoURI);
        }
        // Wraps the source so that when it ends, playback restarts from the beginning.
        LoopingMediaSource loopingSource = new LoopingMediaSource(mediaSource);
        mExoPlayer.prepare(loopingSource);

        mExoPlayer.addListener(new ExoPlayer.EventListener() {

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest) {
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                Log.v(TAG, "Listener-onTracksChanged...");
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                Log.v(TAG, "Listener-onLoadingChanged...isLoading:"+isLoading);
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Log.v(TAG, "Listener-onPlayerStateChanged..."+playbackState);
                // Only BUFFERING and READY change the overlay; IDLE and ENDED leave it as it is.
                switch (playbackState) {
                    case ExoPlayer.STATE_BUFFERING:
                        showLoadingLayout(true);
                        break;
                    case ExoPlayer.STATE_READY:
                        showLoadingLayout(false);
                        break;
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                Log.v(TAG, "Listener-onRepeatModeChanged...");
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.v(TAG, "Listener-onPlayerError..." + error.toString());
            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                Log.v(TAG, "Listener-onPlaybackParametersChanged...");
            }

            @Override
            public void onSeekProcessed() {

            }
        });
        // Playback starts by itself as soon as the player is ready.
        mExoPlayer.setPlayWhenReady(true);
    }

    /**
     * Posts to the UI thread so callers on any thread can use it; the layout is looked up each
     * time and skipped if it is absent.
     */
    private void showLoadingLayout(boolean isVisible) {
        runOnUiThread(() -> {
            RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.loadingLayout);
            if (relativeLayout!=null) {
                relativeLayout.setVisibility(isVisible?View.VISIBLE: View.GONE);
            }
        });
    }


    @Override
    public void onEntityUpdated(Entity entity) {}

    @Override
    public void onServiceConnected() {}

    @Override
    public void onEntitiesAvailable(Map<String, Entity> entities) {}

    @Override
    public void onLovelaceConfigurationChanged() {}

    @Override
    public void onWebsocketConnected() {
        // Completes the deferred path started by connectServer in onViewCreated, and also runs on
        // any later reconnect.
        retrieveStreamURL();
    }

    @Override
    public void onWebsocketDisconnected() {
        runOnUiThread(() -> {
            // Closes the screen only if no player was ever created, that is while waiting for a
            // URL or in still-image mode; a running stream is left playing.
            if (mExoPlayer == null) {
                Toast.makeText(mActivity, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
                mActivity.finish();
            }
        });
    }

    @Override
    public void onSwitchServerEvent() {

    }

    /**
     * Request for the "camera/stream" command; the entity id is kept in its own field on the
     * request.
     */
    private class CameraStreamRequest extends HassRequest {
        final String entity_id;

        CameraStreamRequest(String entity_id) {
            super("camera/stream");
            this.entity_id = entity_id;
        }
    }
}
