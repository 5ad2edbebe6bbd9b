package com.zenmedor.ariela.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.zenmedor.arielacore.api.results.Entity;

/**
 * Builds map marker bitmaps: a coloured bubble with the entity's image and name and a tip at the
 * bottom centre, which is the anchor point.
 */
public class IconGenerator {
    // Bubble colours by style: 1 default, 2 white, 3 red, 4 blue, 5 green, 6 purple, 7 orange.
    private static final int[] STYLE_COLORS = {Color.WHITE, Color.WHITE, 0xFFCC0000, 0xFF0099CC,
            0xFF669900, 0xFF9933CC, 0xFFFF8800};

    private final float mDensity;
    private int mRotation;
    private int mColor = Color.WHITE;

    public IconGenerator(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Rotates the marker clockwise; the degrees are rounded to a multiple of 90.
     */
    public void setRotation(int degrees) {
        mRotation = ((Math.round(degrees / 90f) * 90) % 360 + 360) % 360;
    }

    public void setStyle(int style) {
        mColor = STYLE_COLORS[Math.max(1, Math.min(STYLE_COLORS.length, style)) - 1];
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
        textPaint.setColor(mColor == Color.WHITE ? Color.BLACK : Color.WHITE);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textWidth = textPaint.measureText(name), textHeight = fm.descent - fm.ascent;
        float gap = image != null && !TextUtils.isEmpty(name) ? pad : 0;

        int width = (int) Math.ceil(pad + iconSize + gap + textWidth + pad);
        float bodyHeight = pad + Math.max(iconSize, TextUtils.isEmpty(name) ? 0 : textHeight) + pad;
        int height = (int) Math.ceil(bodyHeight + tip);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bubblePaint.setColor(mColor);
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

        if (mRotation == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(mRotation);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Horizontal anchor of the tip, as a fraction of the marker width.
     */
    public float getAnchorU() {
        return 0.5f + 0.5f * rotatedOffset(false);
    }

    /**
     * Vertical anchor of the tip, as a fraction of the marker height.
     */
    public float getAnchorV() {
        return 0.5f + 0.5f * rotatedOffset(true);
    }

    // The tip sits at offset (0, 1) from the centre in half-size units, turned by the rotation.
    private int rotatedOffset(boolean vertical) {
        switch (mRotation) {
            case 90: return vertical ? 0 : -1;
            case 180: return vertical ? -1 : 0;
            case 270: return vertical ? 0 : 1;
            default: return vertical ? 1 : 0;
        }
    }
}
