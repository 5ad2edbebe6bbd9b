package com.zenmedor.arielacore.api.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.common.ApiHTTPClient;
import com.zenmedor.arielacore.common.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Gets entity icons and pictures as drawables. Pictures ("entity_picture", HA paths or full URLs)
 * are fetched over HTTP each time, so camera pictures are never stale; "mdi:" icons become a plain
 * white disc that callers tint. Results arrive on the main thread, as BitmapDrawable or null.
 */
public class ImageUtils {
    private static final String TAG = Utils.makeTAG(ImageUtils.class);
    private static final String MDI_PREFIX = "mdi:";
    private static final int ICON_SIZE = 96;

    private static ImageUtils sInstance;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Bitmap mIconBitmap;

    public interface DownloadListiner {
        void onResponse(Drawable drawable);
    }

    public interface LinkListener {
        void onLinkLoaded(String imageName, String imageUrl);
    }

    private ImageUtils(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized ImageUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ImageUtils(context);
        }
        return sInstance;
    }

    /**
     * "mdi:" names stay as they are; anything else is taken as a picture path or URL and made
     * absolute against the server URL.
     */
    public String getMDIImageLink(String icon) {
        if (TextUtils.isEmpty(icon) || icon.startsWith(MDI_PREFIX) || icon.contains("://")) {
            return icon;
        }
        return Utils.getServerURL(mContext) + (icon.startsWith("/") ? "" : "/") + icon;
    }

    /**
     * Name and link of the entity's image: its entity_picture if set, else its icon.
     */
    public void getEntityLink(Context context, Entity entity, LinkListener listener) {
        String picture = entity.attributes != null ? entity.attributes.getString("entity_picture") : null;
        String icon = entity.attributes != null ? entity.attributes.getString("icon") : null;
        if (!TextUtils.isEmpty(picture)) {
            listener.onLinkLoaded(entity.id, getMDIImageLink(picture));
        } else {
            listener.onLinkLoaded(icon, getMDIImageLink(icon));
        }
    }

    public void getEntityDrawable(Context context, Entity entity, DownloadListiner cb) {
        getEntityLink(context, entity, (name, link) -> getEntityDrawable(name, link, cb));
    }

    public void getEntityDrawable(String name, String link, DownloadListiner cb) {
        getEntityDrawable(name, link, cb, true);
    }

    /**
     * @param withAuth send the server's credentials when the link is on the configured server
     */
    public void getEntityDrawable(String name, String link, DownloadListiner cb, boolean withAuth) {
        if (TextUtils.isEmpty(link)) {
            deliver(cb, null);
            return;
        }
        if (link.startsWith(MDI_PREFIX)) {
            deliver(cb, new BitmapDrawable(mContext.getResources(), getIconBitmap()));
            return;
        }
        String url = getMDIImageLink(link);
        Request.Builder builder;
        try {
            builder = new Request.Builder().url(url);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "getEntityDrawable: bad url " + url);
            deliver(cb, null);
            return;
        }
        HttpUrl server = HttpUrl.parse(Utils.getServerURL(mContext));
        HttpUrl picture = HttpUrl.parse(url);
        if (withAuth && server != null && picture != null && server.resolve("/").equals(picture.resolve("/"))) {
            String password = Utils.getSharedStringValue(mContext, "ha_server_password_key", "");
            if (Utils.getSharedBooleanValue(mContext, "has_server_token_access", false)) {
                builder.addHeader("Authorization", "Bearer " + password);
            } else {
                builder.addHeader("x-ha-access", password);
            }
        }
        ApiHTTPClient.getHTTPClient(mContext).newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "getEntityDrawable: " + name + " failed: " + e);
                deliver(cb, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Drawable drawable = null;
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful() && body != null) {
                        byte[] bytes = body.bytes();
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        if (bitmap != null) {
                            drawable = new BitmapDrawable(mContext.getResources(), bitmap);
                        }
                    } else {
                        Log.e(TAG, "getEntityDrawable: " + name + " HTTP " + response.code());
                    }
                } catch (IOException e) {
                    Log.e(TAG, "getEntityDrawable: " + name + " read failed: " + e);
                }
                deliver(cb, drawable);
            }
        });
    }

    private synchronized Bitmap getIconBitmap() {
        if (mIconBitmap == null) {
            mIconBitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            new Canvas(mIconBitmap).drawCircle(ICON_SIZE / 2f, ICON_SIZE / 2f, ICON_SIZE * 0.4f, paint);
        }
        return mIconBitmap;
    }

    private void deliver(DownloadListiner cb, Drawable drawable) {
        mMainHandler.post(() -> cb.onResponse(drawable));
    }
}
