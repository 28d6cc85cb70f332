/*
 * Paints a filled rounded rectangle in one color over the canvas clip bounds, blurred at its edges
 * when a blur is set, so it reads as a soft shadow. Color, corner radius and blur are plain fields
 * read on every draw; the setters only store values, which take effect the next time the drawable
 * is drawn.
 */
package jalnenia.util.drawable;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

public class ShadowDrawable extends Drawable {

    /**
     * Shadow color.
     */
    private int mColor = Color.BLACK;

    /**
     * Corner radius of the shadow.
     */
    private float mCornerRadius = 0;

    /**
     * How much shadow blurry?
     */
    private float mBlur = 0;

    public ShadowDrawable(int color, float cornerRadius, float blur) {
        super();
        mColor = color;
        mCornerRadius = cornerRadius;
        mBlur = blur;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = new RectF(canvas.getClipBounds());
        if (mBlur > 0) {
            paint.setMaskFilter(new BlurMaskFilter(mBlur, BlurMaskFilter.Blur.NORMAL));
            // The rectangle shrinks by the blur radius on each side so the blurred edge stays
            // inside the clip; e.g. a 100x50 clip with blur 8 draws an 84x34 rectangle.
            rect.inset(mBlur, mBlur);
        }

        paint.setColor(mColor);
        canvas.drawRoundRect(rect, mCornerRadius, mCornerRadius, paint);
    }

    @Override
    public void setAlpha(int i) {
        // Keeps the RGB channels and replaces only alpha, so the alpha lives in the stored color
        // and a later setColor overwrites it.
        mColor = Color.argb(i, Color.red(mColor), Color.green(mColor), Color.blue(mColor));
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public float getCornerRadius() {
        return mCornerRadius;
    }

    public void setCornerRadius(float cornerRadius) {
        mCornerRadius = cornerRadius;
    }

    public float getBlur() {
        return mBlur;
    }

    public void setBlur(float blur) {
        mBlur = blur;
    }
}
