package com.solvilio.mxkeyboard.dataformatting;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

/**
 * Symbol class used in strings
 */
public class Symbol {
    /**
     * Values compared against getType() by the symbol listeners.
     */
    public static final String TYPE_CHAR = "char";
    public static final String TYPE_BARCODE = "barcode";
    public static final String TYPE_KEYCODE = "keycode";

    public static Symbol createUnsupportedSymbol(String name) {
        Symbol symbol = new Symbol();
        symbol.name = name;
        symbol.supported = false;
        return symbol;
    }

    /**
     * Lighter grey marks supported symbols and darker grey marks unsupported ones.
     */
    static final int ACTIVE_COLOR = Color.argb(0xff, 0xeb, 0xeb, 0xeb);
    static final int INACTIVE_COLOR = Color.argb(0xff, 0xc8, 0xc8, 0xc8);

    String name;
    boolean supported;
    String type;
    String displayName;
    protected String value;
    protected String script;

    public boolean isSupported() {
        return supported;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getScript() {
        return script;
    }

    @Override
    public String toString() {
        // The name serves as placeholder text under the symbol's image span.
        return name;
    }

    /**
     * Xml to represent the symbol
     * @param builder
     */
    public void toXml(DataFormatGenerator.XmlBuilder builder) {
        // A self-closing tag named after the symbol. DataFormatParser looks the symbol up again by
        // that tag name.
        builder.addSingleTag(getName(), null);
    }

    /**
     * Creates a Drawable containing a symbol representation for rendering inside
     * @param radius Round rect radius
     * @param textSize Symbol text size
     * @return BitmapDrawable
     */
    public final BitmapDrawable createSymbolBitmapDrawable(float radius, float textSize) {
        String symbolName = getRenderString();
        final float dpMult = Resources.getSystem().getDisplayMetrics().density;
        // Truncated, so margins use whole pixels while the radius and inset use the exact density.
        // Example: density 2.625 gives 2.
        int dp2pxMult = (int) dpMult;
        // Create bounding rectangle for text
        //      width = text string length
        //      height = text.size

        Rect boundingRect = new Rect();
        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.getTextBounds(symbolName, 0, symbolName.length(), boundingRect);

        // Paint for rectangle
        Paint paint = new Paint();
        if(supported) {
            paint.setColor(ACTIVE_COLOR);
        } else {
            paint.setColor(INACTIVE_COLOR);
        }

        // Create a bitmap with slightly bigger dimensions than text
        // Draw a rect with rounded border and paint bmp
        Bitmap bmp = Bitmap.createBitmap(boundingRect.width() + 2 * dp2pxMult + 2 * ((int)radius) * dp2pxMult,
                (int)textPaint.getTextSize() + 6 * dp2pxMult,
                Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bmp);
        // Inset 1dp on the left and top and 2dp on the right and bottom.
        RectF rectF = new RectF(1 * dpMult, 1 * dpMult, bmp.getWidth() - 2 * dpMult, bmp.getHeight() - 2 * dpMult);
        canvas.drawRoundRect(rectF, radius * dpMult, radius * dpMult, paint);

        // Draw text on the bitmap.
        canvas.drawText(symbolName, bmp.getWidth()/2, bmp.getHeight()/2 - boundingRect.exactCenterY(), textPaint);

        // Create a drawable and return
        BitmapDrawable drawable = new BitmapDrawable(Resources.getSystem(), bmp);
        // Bounds equal the bitmap size, which span sizing and drawing rely on.
        drawable.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());

        return drawable;
    }

    /**
     * Getter for symbol display name, or the name when it has none
     * @return String containing display name
     */
    protected String getRenderString() {
        return displayName != null ? displayName : name;
    }
}
