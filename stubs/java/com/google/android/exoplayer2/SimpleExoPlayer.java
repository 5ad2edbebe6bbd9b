/*
 * Stands in for com.google.android.exoplayer2.SimpleExoPlayer (ExoPlayer r2.6 API) as a plain
 * stand-in that renders nothing. prepare() reports STATE_BUFFERING, opens the source on a worker
 * thread and reports STATE_READY when it opens, or STATE_IDLE and onPlayerError when it cannot.
 * Listeners are called on the main thread, so one added right after prepare() sees every change.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final List<EventListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile boolean mReleased;
    private boolean mPlayWhenReady;
    private int mState = STATE_IDLE;

    SimpleExoPlayer() {
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        mMain.post(() -> setState(STATE_BUFFERING));
        new Thread(() -> {
            try {
                mediaSource.openStream().close();
                mMain.post(() -> setState(STATE_READY));
            } catch (IOException | RuntimeException e) {
                IOException cause = e instanceof IOException ? (IOException) e : new IOException(e);
                mMain.post(() -> {
                    setState(STATE_IDLE);
                    if (mReleased) return;
                    for (EventListener listener : mListeners) listener.onPlayerError(new ExoPlaybackException(cause));
                });
            }
        }, "SimpleExoPlayer").start();
    }

    @Override
    public void addListener(EventListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        mPlayWhenReady = playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return mState;
    }

    @Override
    public void release() {
        mReleased = true;
        mListeners.clear();
        mState = STATE_IDLE;
    }

    private void setState(int state) {
        if (mReleased || mState == state) return;
        mState = state;
        for (EventListener listener : mListeners) listener.onPlayerStateChanged(mPlayWhenReady, state);
    }
}
