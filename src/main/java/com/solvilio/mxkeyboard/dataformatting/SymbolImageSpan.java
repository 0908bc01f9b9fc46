package com.solvilio.mxkeyboard.dataformatting;

import android.graphics.drawable.Drawable;

/**
 * An {@link android.text.style.ImageSpan} which contains {@link Symbol} which it represents.
 */
public class SymbolImageSpan extends CenteredImageSpan {

    private Symbol symbol;

    /**
     * Keeps the symbol next to its image, so a span in the text can be mapped back to the symbol
     * it shows.
     */
    public SymbolImageSpan(Drawable d, int verticalAlignment, Symbol symbol) {
        super(d, verticalAlignment);
        this.symbol = symbol;
    }

    public Symbol getSymbol() {
        return symbol;
    }
}
