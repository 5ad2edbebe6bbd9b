// Stands in for com.google.android.exoplayer2.source.hls.HlsMediaSource (ExoPlayer r2.6 API): an
// HLS stream; the stand-in player opens its playlist once (no retries, no event listener).
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;

public final class HlsMediaSource implements MediaSource {
    private final Uri mManifestUri;
    private final DataSource.Factory mDataSourceFactory;

    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, int minLoadableRetryCount,
                          Handler eventHandler, Object eventListener) {
        mManifestUri = manifestUri;
        mDataSourceFactory = dataSourceFactory;
    }

    @Override
    public InputStream openStream() throws IOException {
        return mDataSourceFactory.createDataSource().open(mManifestUri);
    }
}
