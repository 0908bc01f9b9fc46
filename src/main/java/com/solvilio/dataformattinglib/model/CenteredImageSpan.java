/*
 * Renders an image span whose reported metrics come from the text paint rather than from the
 * drawable, and draws the drawable at a vertical offset computed from the line bottom and the
 * font's ascent and descent. Both getSize and draw get the drawable through a weakly held cache.
 */
package com.solvilio.dataformattinglib.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

/**
 * Draw ImageSpans vertically centered within text
 */
public class CenteredImageSpan extends ImageSpan {

    private WeakReference<Drawable> mDrawableRef;

    /**
     * @see ImageSpan
     * @param d - drawable
     * @param verticalAlignment - see {@link DynamicDrawableSpan#ALIGN_BOTTOM}
     *                            and {@link DynamicDrawableSpan#ALIGN_BASELINE}
     */
    public CenteredImageSpan(Drawable d, int verticalAlignment) { super(d, verticalAlignment); }

    @Override
    public int getSize(Paint paint, CharSequence text,
                       int start, int end,
                       Paint.FontMetricsInt fm) {
        Drawable d = getCachedDrawable();
        Rect rect = d.getBounds();

        // Copying the paint's metrics into fm keeps the line height set by the text, so the image
        // does not enlarge it; the returned width is the drawable's right bound.
        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            fm.ascent = fmPaint.ascent;
            fm.descent = fmPaint.descent;

            fm.top = fmPaint.top;
            fm.bottom = fmPaint.bottom;
        }

        return rect.right;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text,
                     int start, int end, float x,
                     int top, int y, int bottom, @NonNull Paint paint) {
        Drawable drawable = getCachedDrawable();
        canvas.save();

        int intrinsicH = drawable.getIntrinsicHeight();
        int ascent = paint.getFontMetricsInt().ascent;
        int descent = paint.getFontMetricsInt().descent;
        // Example: bottom 100, bounds bottom 40, intrinsic height 40, ascent -30 and descent 8
        // give (40 - 8 - 30) / 2 = 1, so transY = 100 - 40 + 1 = 61.
        int transY = bottom - drawable.getBounds().bottom + ((intrinsicH - descent + ascent) / 2);

        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }

    private Drawable getCachedDrawable() {
        WeakReference<Drawable> wr = mDrawableRef;
        Drawable d = null;

        if (wr != null)
            d = wr.get();

        // When no reference exists yet or the drawable was collected, it is fetched again from
        // ImageSpan and cached anew.
        if (d == null) {
            d = getDrawable();
            mDrawableRef = new WeakReference<>(d);
        }

        return d;
    }
}
