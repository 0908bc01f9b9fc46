/*
 * An image span that reports the drawable's width as its advance and copies the paint's font
 * metrics into the line metrics, so the image neither grows nor shrinks the line. When drawing, it
 * moves the drawable down by half the difference between its intrinsic height and the font height.
 * Both getSize and draw get the drawable through a weak-reference cache, so getDrawable is called
 * again only after the cached one has been collected.
 */
package com.solvilio.mxkeyboard.dataformatting;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class CenteredImageSpan extends ImageSpan {
    /**
     * Weak cache filled by getCachedDrawable; once it is cleared, the next call asks getDrawable
     * again.
     */
    private WeakReference<Drawable> mDrawableRef;

    public CenteredImageSpan(Drawable b, int verticalAlignment) {
        super(b, verticalAlignment);
    }

    @Override
    public int getSize(Paint paint, CharSequence text,
                       int start, int end,
                       Paint.FontMetricsInt fontMetricsInt) {
        Drawable d = getCachedDrawable();
        Rect rect = d.getBounds();

        if (fontMetricsInt != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            fontMetricsInt.ascent = fmPaint.ascent;
            fontMetricsInt.descent = fmPaint.descent;
            fontMetricsInt.top = fmPaint.top;
            fontMetricsInt.bottom = fmPaint.bottom;
        }

        // The advance is the right edge of the bounds, so bounds must be set before layout; bounds
        // 0..40 give an advance of 40.
        return rect.right;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text,
                     int start, int end,
                     float x, int top, int y, int bottom,
                     @NonNull Paint paint) {
        Drawable d = getCachedDrawable();
        canvas.save();

        // Starting value puts the image's bottom on the line bottom.
        int transY = bottom - d.getBounds().bottom;
        // Half the gap between image height and font height, e.g. intrinsic 40, ascent -28,
        // descent 8 gives (40 - 36) / 2 = 2, so the image moves 2 px down; a shorter image gives a
        // negative diff and moves up.
        int diff = (d.getIntrinsicHeight() - (paint.getFontMetricsInt().descent - paint.getFontMetricsInt().ascent )) / 2;
        transY += diff;
        canvas.translate(x, transY);
        d.draw(canvas);
        canvas.restore();
    }

    private Drawable getCachedDrawable() {
        WeakReference<Drawable> wr = mDrawableRef;
        Drawable d = null;

        if (wr != null)
            d = wr.get();

        if (d == null) {
            d = getDrawable();
            mDrawableRef = new WeakReference<>(d);
        }

        return d;
    }
}
