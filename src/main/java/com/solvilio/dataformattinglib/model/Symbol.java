package com.solvilio.dataformattinglib.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Formatting symbol class to represent a single formatting symbol with a name,
 * label, and javascript implement and data formatting script representation of the symbol.
 */
public class Symbol {
    /**
     * Package-private fields. SymbolManager fills them from the symbol definition file.
     */
    String name;
    String alt_name;
    String label;
    protected String replacement;
    protected String script;
    boolean supported;

    /** Default replacement string that embeds the data contained in a barcode */
    static final String BARCODE_REPLACEMENT = "@barcode";

    /** Token highlight color */
    static final int ACTIVE_COLOR = Color.argb(255, 235, 235, 235);

    /** Invalid token color */
    static final int INACTIVE_COLOR = Color.argb(255, 200, 200, 200);

    /**
     * ImageSpan subclass to hang onto the symbol associated with this
     * span for later use.
     */
    public static class SymbolImageSpan extends CenteredImageSpan {
        private Symbol symbol;

        public SymbolImageSpan(Drawable b, int verticalAlignment, Symbol symbol) {
            super(b, verticalAlignment);
            this.symbol = symbol;
        }

        public Symbol getSymbol() {
            return symbol;
        }
    }

    /**
     * Create a generic symbol that has no javascript support, labelled with its name
     *
     * @param name the name of the symbol
     * @return the constructed symbol
     */
    public static Symbol createUnsupportedSymbol(String name) {
        // No replacement and no script, so the generator writes only its XML tag. It is drawn in
        // INACTIVE_COLOR and its label is its name.
        Symbol symbol = new Symbol();
        symbol.name = name;
        symbol.label = name;
        symbol.supported = false;
        return symbol;
    }

    /**
     * Get the xml name of the formatting symbol
     *
     * @return symbol name
     */
    public String getName() {
        return name;
    }

    /**
     * Get the string representation of the symbol in the output format
     *
     * @return output text that will be added to the formatted string
     */
    public String getReplacementString() {
        return replacement;
    }

    /**
     * Allow the replacement string to be overwritten so that data provided contextually can be added to the replacement
     * string. Currently only supports embedding the barcode string.
     *
     * @param barcodeString string to embed in the return string if a symbol implementation supports that data type.
     * @return the string to output for this symbol
     */
    public String applyReplacementString(String barcodeString) {
        // A null replacement or "@barcode" passes the barcode through. Any other replacement is
        // returned as is.
        if (replacement == null || BARCODE_REPLACEMENT.equals(replacement)) {
            return barcodeString;
        }
        return replacement;
    }

    /**
     * Returns the javascript for this symbol
     *
     * @return The javascript for this symbol.
     */
    public String getScript() {
        return script;
    }

    /** Return string representation of this symbol. Return the symbol data formatting script string */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Serialize symbol to XML, add the xml to the data formatting script string builder
     *
     * @param builder tool to construct the data formatting script string representing this symbol
     */
    public void toXml(DataFormatGenerator.XmlBuilder builder) {
        // A self-closing tag named after the symbol. DataFormatParser looks it up again by this
        // name.
        builder.addSingleTag(getName(), null);
    }

    /**
     * @param corners corner radius for the rectangle in dp
     * @param textSize the font size for the text to scale to
     * @return created drawable
     */
    public final BitmapDrawable createSymbolBitmapDrawable(float corners, float textSize) {

        Resources res = Resources.getSystem();
        float density = res.getDisplayMetrics().density;
        // Truncated density. Example: 2.75 gives 2, and any density below 1 gives 0, which removes
        // all padding.
        int radiusBuffer = (int)density;

        // label must be non-null, or imageText.length() throws NullPointerException.
        String imageText = getRenderString();

        // Text parameters
        Rect textBounds = new Rect();
        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.getTextBounds(imageText, 0, imageText.length(), textBounds);

        // Drawing Background Paint
        Paint backgroundPaint = new Paint();
        if (supported) {
            backgroundPaint.setColor(ACTIVE_COLOR);
        } else {
            backgroundPaint.setColor(INACTIVE_COLOR);
        }

        // The cast binds to corners before multiplying. Example: density 2, text width 50, corners
        // 10, text size 30 gives width 2 + 50 + 2 + 10*2*2 = 94 and height 30 + 2*6 = 42. A zero
        // width or height makes createBitmap throw.
        Bitmap bitmapText = Bitmap.createBitmap(radiusBuffer + textBounds.width() + radiusBuffer + (int)corners*2*radiusBuffer, (int)textPaint.getTextSize() + radiusBuffer*6, Bitmap.Config.ARGB_4444);

        Canvas canvas = new Canvas(bitmapText);

        // Offset the rect by 1dp to fit, RectF takes care of fractional pixels
        float rectDensityDelta = 1.0f * density;
        float rectDensityFactor = 2.0f * density;
        // Inset 1dp on the left and top and 2dp on the right and bottom so the rounded edge stays
        // inside the bitmap.
        RectF rect = new RectF(rectDensityDelta, rectDensityDelta, bitmapText.getWidth()-rectDensityFactor, bitmapText.getHeight()-rectDensityFactor);
        float dpRadius = corners*density;
        canvas.drawRoundRect(rect, dpRadius, dpRadius, backgroundPaint);
        // Align.CENTER centers x. Subtracting the bounds' exact center y centers the glyphs
        // vertically whatever their ascent.
        canvas.drawText(imageText, bitmapText.getWidth()/2, bitmapText.getHeight()/2 - textBounds.exactCenterY(), textPaint);

        BitmapDrawable bitmapDrawable = new BitmapDrawable(Resources.getSystem(), bitmapText);
        // Bounds match the bitmap. CenteredImageSpan takes its width from bounds.right.
        bitmapDrawable.setBounds(0,0, bitmapText.getWidth(),bitmapText.getHeight());

        return bitmapDrawable;
    }

    /**
     * Get string to represent this symbol on the screen.
     *
     * @return string value
     */
    protected String getRenderString() {
        // Subclasses may override this to draw something other than the label.
        return label;
    }
}
