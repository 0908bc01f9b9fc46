/*
 * Symbols are inserted into the EditText as their name, covered by a SymbolImageSpan that shows a
 * rounded-rectangle bitmap, so SpannableUtils.parseEditable can find them again by span. Drawables
 * are cached per symbol with soft references and rebuilt at the current text size once collected.
 */
package com.solvilio.mxkeyboard.dataformatting;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Symbol editing facility using an EditText control. Symbols are rendered as image spans in the text.
 */
public class EditTextSymbolEditor implements SymbolEditor {

    public static final float SYMBOL_RECT_RADIUS = 10;

    private EditText editText;
    /**
     * Symbol does not override equals or hashCode, so keys compare by identity and each Symbol
     * instance gets its own drawable.
     */
    private final HashMap<Symbol, SoftReference<Drawable>> symbolDrawables = new HashMap<>();

    public EditTextSymbolEditor(EditText editText) {
        this.editText = editText;
    }

    public void clear() {
        editText.setText("");
    }

    @Override
    public void appendText(CharSequence text) {
        editText.append(text);
    }

    @Override
    public void insertSymbol(Symbol symbol, int pos) {
        Drawable drawable = getSymbolDrawable(symbol);
        String symbolValue = symbol.toString();
        // The name is inserted first, then the text is copied, the span is set over the name's
        // characters, and the text is set back as spannable; with pos 3 and name "TAB" the span
        // covers 3..6.
        editText.getText().insert(pos, symbolValue);
        SpannableStringBuilder text = new SpannableStringBuilder(editText.getText());
        text.setSpan(
                new SymbolImageSpan(
                        drawable,
                        DynamicDrawableSpan.ALIGN_BOTTOM,
                        symbol),
                pos,
                pos + symbolValue.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        editText.setText(text, TextView.BufferType.SPANNABLE);
        // The cursor goes right after the symbol, 6 in that example.
        editText.setSelection(pos + symbolValue.length());
    }

    @Override
    public void appendSymbol(Symbol symbol) {
        insertSymbol(symbol, editText.getText().length());
    }

    private Drawable getSymbolDrawable(Symbol symbol) {
        SoftReference<Drawable> ref = symbolDrawables.get(symbol);
        Drawable drawable = ref == null ? null : ref.get();
        if(drawable == null) {
            // The bitmap is sized from the text size at creation, so a cached drawable keeps that
            // size.
            drawable = symbol.createSymbolBitmapDrawable(SYMBOL_RECT_RADIUS, editText.getTextSize());
            symbolDrawables.put(symbol, new SoftReference<>(drawable));
        }
        return drawable;
    }

    /**
     * symbolFound returns text to put in place of the symbol, or null for none; subtext gets each
     * plain-text run.
     */
    public interface SymbolParserListener {
        String symbolFound(Symbol symbol);
        void subtext(String text);
    }
}
