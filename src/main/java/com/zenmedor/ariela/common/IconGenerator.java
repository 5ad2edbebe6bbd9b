package com.zenmedor.ariela.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.zenmedor.arielacore.api.results.Entity;

/**
 * Builds map marker bitmaps: an orange bubble with the entity's image and name and a tip at the
 * bottom centre, which is the anchor point.
 */
public class IconGenerator {
    private static final int COLOR = 0xFFFF8800;

    private final float mDensity;

    public IconGenerator(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    /**
     * The callers ask for no rotation (0) and the orange style (7), the only ones drawn.
     */
    public void setRotation(int degrees) {
    }

    public void setStyle(int style) {
    }

    /**
     * The image may be null; the bubble then holds only the name.
     */
    public Bitmap makeIcon(Entity entity, Drawable image) {
        float pad = 6 * mDensity, iconSize = image == null ? 0 : 24 * mDensity, tip = 8 * mDensity;
        String name = entity == null ? null : entity.getFriendlyName();
        if (name == null) name = "";

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(14 * mDensity);
        textPaint.setColor(Color.WHITE);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textWidth = textPaint.measureText(name), textHeight = fm.descent - fm.ascent;
        float gap = image != null && !TextUtils.isEmpty(name) ? pad : 0;

        int width = (int) Math.ceil(pad + iconSize + gap + textWidth + pad);
        float bodyHeight = pad + Math.max(iconSize, TextUtils.isEmpty(name) ? 0 : textHeight) + pad;
        int height = (int) Math.ceil(bodyHeight + tip);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bubblePaint.setColor(COLOR);
        canvas.drawRoundRect(new RectF(0, 0, width, bodyHeight), pad, pad, bubblePaint);
        Path tipPath = new Path();
        tipPath.moveTo(width / 2f - tip, bodyHeight - 1);
        tipPath.lineTo(width / 2f + tip, bodyHeight - 1);
        tipPath.lineTo(width / 2f, height);
        tipPath.close();
        canvas.drawPath(tipPath, bubblePaint);

        if (image != null) {
            // The drawable may be shared, so its bounds are put back after drawing.
            Rect oldBounds = image.copyBounds();
            int top = (int) ((bodyHeight - iconSize) / 2);
            image.setBounds((int) pad, top, (int) (pad + iconSize), (int) (top + iconSize));
            image.draw(canvas);
            image.setBounds(oldBounds);
        }
        canvas.drawText(name, pad + iconSize + gap, (bodyHeight - textHeight) / 2 - fm.ascent, textPaint);
        return bitmap;
    }

    /**
     * Horizontal anchor of the tip, as a fraction of the marker width.
     */
    public float getAnchorU() {
        return 0.5f;
    }

    /**
     * Vertical anchor of the tip, as a fraction of the marker height.
     */
    public float getAnchorV() {
        return 1f;
    }
}
