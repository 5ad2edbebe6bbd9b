/*
 * Shows a camera entity either as a live video stream or, failing that, as a still image refreshed
 * about every half second. When the view is created it reads the entity id from the arguments,
 * shows the loading indicator and asks the service for a stream path. A reply holding result.url
 * is joined to the server URL and played in an ExoPlayer that loops the source and toggles the
 * loading indicator while buffering. Any other reply, or one whose JSON fails to parse, hides the
 * indicator and starts the image loop, which mHandler keeps rescheduling until onDestroy removes
 * its messages.
 */
package com.zenmedor.ariela.dashboard.infofragments;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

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
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.HassRequest;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraStreamingFragment extends AbstractInfoFragment {
    private static final String TAG = Utils.makeTAG(CameraStreamingFragment.class);

    /**
     * User-agent string sent with media requests; openFile passes it to both the OkHttp and the
     * default data source factories.
     */
    private static final String DATA_AGENT = "Mozilla/5.0 (Linux; U; Android 4.0.3; ko-kr; LG-L160L Build/IML74K) AppleWebkit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
    /**
     * The only message code mHandler acts on; any other what value is logged as unhandled.
     */
    private static final int MSG_RETRIEVE_PICTURE = 1;

    private ImageView mImage;
    private Handler mHandler;

    private SimpleExoPlayer mExoPlayer;
    private SimpleExoPlayerView mPlayerView;
    private String mEntityId;

    private ServiceClient mClient;

    /**
     * Request sent through ServiceClient under the command name camera/stream, with entity_id
     * holding the camera whose stream is wanted.
     */
    private class CameraStreamRequest extends HassRequest {
        protected final String entity_id;

        CameraStreamRequest(String entity_id) {
            super("camera/stream");
            this.entity_id = entity_id;
        }
    }

    /**
     * Order matters: mHandler is created before the stream request is sent, so a fast reply that
     * falls back to retrieveCameraImage finds the handler ready in its callback.
     */
    @Override
    protected void onViewCreated() {
        // Without arguments mEntityId stays null and is still passed to the stream request and to
        // getEntityById.
        if (getArguments() != null) {
            mEntityId = getArguments().getString("extra_entity_id");
        }

        mPlayerView = findViewById(R.id.ep_video_view);

        mImage = findViewById(R.id.imageView);

        // mClient must be set before retrieveStreamURL and retrieveCameraImage, since both use it.
        mClient = ServiceClient.getInstance(mContext);
        // The indicator stays up until the player reaches READY or the stream request falls back
        // to the still image.
        showLoadingLayout(true);

        // Bound to the main looper, so each image refresh starts on the UI thread whatever thread
        // queued it.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_RETRIEVE_PICTURE) {
                    retrieveCameraImage();
                }
                else {
                    Log.e(TAG, "unhandled message = " + msg.what);
                }
            }
        };

        retrieveStreamURL();
    }

    /**
     * Releases the player and removes the image refresh messages pending in mHandler.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // mHandler is null if the view was never created; removing its messages stops the
        // half-second image loop once the fragment is gone.
        if (mHandler != null) {
            mHandler.removeMessages(MSG_RETRIEVE_PICTURE);
        }
        // mExoPlayer exists only after a stream URL was received, so the image-only path has no
        // player to release.
        if (mExoPlayer != null) {
            mExoPlayer.release();
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_camera_streaming;
    }

    /**
     * Makes the image view visible and asks ImageUtils for the entity's current picture; the
     * callback then queues the next call, which forms the refresh loop.
     */
    private void retrieveCameraImage() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "retrieveCameraImage: called");
        mImage.setVisibility(View.VISIBLE);
        try {
            ImageUtils.getInstance(mContext).getEntityDrawable(
                    mContext,
                    mClient.getEntityById(mEntityId),
                    (drawable) -> {
                        // Removing before sending keeps at most one refresh pending, so
                        // overlapping callbacks don't multiply the loop; a reply at time t queues
                        // the next fetch at t + 500 ms.
                        mHandler.removeMessages(MSG_RETRIEVE_PICTURE);
                        Message msg = mHandler.obtainMessage(MSG_RETRIEVE_PICTURE);
                        mHandler.sendMessageDelayed(msg, 500);

                        // The next refresh is already queued before this check, so the loop goes
                        // on even when the image view is missing.
                        if (mImage == null) {
                            Log.e(TAG, "retrieveCameraImage: holder no longer attached to window");
                            return;
                        }
                        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "retrieveCameraImage: drawable = " + (drawable != null));
                        // A null drawable shows the no_camera_image placeholder rather than
                        // leaving the previous frame on screen.
                        if (drawable == null) {
                            Log.e(TAG, "retrieveCameraImage: failed to retrieve image");
                            mImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.no_camera_image));
                        } else {
                            mImage.setImageDrawable(drawable);
                        }
                    }
            );
        } catch (Exception e) {
            // An exception thrown here before the callback runs leaves no refresh queued, so the
            // image loop stops.
            e.printStackTrace();
        }
    }

    private void retrieveStreamURL() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "retrieveStreamURL: called");
        // onRequestResult alone decides between streaming and the still-image fallback.
        mClient.send(new CameraStreamRequest(mEntityId),
                new IResultRequestListener.Stub() {
                    @Override
                    public void onRequestResult(boolean success, byte[] data, boolean compressed) {
                        // Turns the raw reply bytes into text, passing the compressed flag along.
                        String message = Utils.getDecompressedText(data, compressed);
                        Log.e(TAG, "retrieveStreamURL: message = " + message);
                        try {
                            JSONObject json = new JSONObject(message);
                            // Only a reply with a result object takes the streaming path; a result
                            // without url throws JSONException and falls through to the image.
                            if (json.has("result")) {
                                String url = json
                                        .getJSONObject("result")
                                        .getString("url");
                                // The url is a path appended to the server base; a url value
                                // ending in .m3u8 is later played as HLS.
                                openFile(Utils.getServerURL(mContext) + url);
                                if (com.zenmedor.arielacore.common.Utils.DEBUG) { Log.d(TAG, "retrieveStreamURL: start streaming"); }
                                return;
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "retrieveStreamURL: exception = " + e.toString());
                        }

                        // failed to start streaming, try to get a picture
                        if (com.zenmedor.arielacore.common.Utils.DEBUG) { Log.d(TAG, "retrieveStreamURL: streaming not supporting, fetching thumb"); }
                        // Reached on a reply without result or on a parse error; the indicator is
                        // hidden before the image loop starts.
                        showLoadingLayout(false);
                        retrieveCameraImage();
                    }
                }
        );
    }
    /**
     * Builds an adaptive-track player, binds it to mPlayerView without on-screen controls and
     * starts playback once it is ready.
     */
    private void openFile(String url) {
        // 1. Create a default TrackSelector
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);

        // Default buffering policy, used together with the track selector built above.
        DefaultLoadControl mLoadControl = new DefaultLoadControl();
        // 2. Create the player

        mExoPlayer = ExoPlayerFactory.newSimpleInstance(mContext, trackSelector, mLoadControl);

        // With controls hidden the stream can't be paused or seeked from the view.
        mPlayerView.setUseController(false);
        mPlayerView.requestFocus();

        // Bind the player to the view.
        mPlayerView.setPlayer(mExoPlayer);

        Uri uri =  Uri.parse(url);

        MediaSource mediaSource;
        DefaultBandwidthMeter dataSourceBandwidthMeter = new DefaultBandwidthMeter();
        // URLs starting with http, which includes https, go through OkHttp; anything else is read
        // through DefaultDataSourceFactory with an extractor source.
        if( url.startsWith( "http")) {

            // The cookie jar keeps nothing from responses and returns the same single fixed cookie
            // for every request.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .cookieJar(new CookieJar() {
                        @Override
                        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        }

                        @Override
                        public List<Cookie> loadForRequest(HttpUrl url) {
                            List<Cookie> validCookies = new ArrayList<>(1);
                            validCookies.add(new Cookie.Builder()
                                    .domain("publicobject.com")
                                    .path("/")
                                    .name("cookie-name")
                                    .value("cookie-value")
                                    .httpOnly()
                                    .secure()
                                    .build());

                            return validCookies;
                        }
                    })
                    .build();

            // Carries the user agent and a bandwidth meter separate from the one given to the
            // track selector.
            OkHttpDataSourceFactory httpDataSourceFactory =
                    new OkHttpDataSourceFactory(okHttpClient, DATA_AGENT, dataSourceBandwidthMeter );

            // A .m3u8 suffix selects an HLS source, with its events posted on the main looper to a
            // null listener; every other http URL uses an extractor source.
            if (url.endsWith(".m3u8")) {
                mediaSource = new HlsMediaSource(uri,
                        httpDataSourceFactory, 30*60*1000, new Handler(Looper.getMainLooper()), null);

            } else {
                // This is the MediaSource representing the media to be played.
                mediaSource = new ExtractorMediaSource.Factory(httpDataSourceFactory)
                        .createMediaSource(uri);
            }
        }
        else{
            DefaultDataSourceFactory httpDataSourceFactory =
                    new DefaultDataSourceFactory(mContext, DATA_AGENT, dataSourceBandwidthMeter);
            // This is the MediaSource representing the media to be played.
            mediaSource = new ExtractorMediaSource.Factory(httpDataSourceFactory)
                    .createMediaSource(uri);
        }
        // Wrapping in LoopingMediaSource repeats the media instead of stopping at its end.
        MediaSource loopingSource = new LoopingMediaSource(mediaSource);

        // Prepare the player with the source.
        mExoPlayer.prepare(loopingSource);

        // Only onPlayerStateChanged changes the UI; the other callbacks log or do nothing, and
        // errors are only logged, leaving the indicator as it was.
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
                Log.v(TAG, "Listener-onLoadingChanged...isLoading:" + isLoading);
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Log.v(TAG, "Listener-onPlayerStateChanged..." + playbackState);

                // BUFFERING shows the indicator and READY hides it, while IDLE and ENDED leave it
                // unchanged; a mid-stream stall goes READY, then BUFFERING, then READY, showing
                // the indicator once.
                switch (playbackState) {

                    case ExoPlayer.STATE_IDLE:
                        // The player does not have any media to play.

                        break;
                    case ExoPlayer.STATE_BUFFERING:

                        showLoadingLayout( true );
                        break;
                    case ExoPlayer.STATE_READY:
                        // The player is able to immediately play from the current
                        // position.
                        showLoadingLayout( false );
                        break;
                    case ExoPlayer.STATE_ENDED:
                        // The player has finished playing the media.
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
        // Playback starts by itself on reaching READY, since there are no controls to start it.
        mExoPlayer.setPlayWhenReady(true);

    }

    /**
     * Looks the indicator up on every call, which relies on the view kept by onCreateView.
     */
    private void showLoadingLayout(boolean show) {
        RelativeLayout layoutIndicator  = findViewById(R.id.loadingLayout);
        layoutIndicator.setVisibility( show ? View.VISIBLE : View.GONE );
    }
}
