// Stands in for com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory (ExoPlayer r2.6
// OkHttp extension): GETs the URI with the given OkHttp call factory and User-Agent.
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttpDataSourceFactory implements DataSource.Factory {
    private final Call.Factory mCallFactory;
    private final String mUserAgent;

    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent, DefaultBandwidthMeter listener) {
        mCallFactory = callFactory;
        mUserAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return this::open;
    }

    private InputStream open(Uri uri) throws IOException {
        Request request = new Request.Builder().url(uri.toString()).header("User-Agent", mUserAgent).build();
        Response response = mCallFactory.newCall(request).execute();
        if (!response.isSuccessful() || response.body() == null) {
            response.close();
            throw new IOException("HTTP " + response.code() + " for " + uri);
        }
        return response.body().byteStream();
    }
}
