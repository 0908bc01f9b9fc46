/*
 * Writes plain text and symbols into an EditText, showing each symbol as its name text covered by
 * an image span over a rounded-rectangle bitmap. Bitmaps are cached per symbol behind soft
 * references, so a repeated symbol reuses one drawable until memory pressure clears it.
 */
package com.solvilio.dataformattinglib.model;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class EditTextSymbolEditor implements SymbolEditor{
    public static final float SYMBOL_RECT_RADIUS = 10.0f;

    private EditText editText;
    /**
     * Keys compare by identity, since Symbol defines no equals or hashCode.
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
    public void insertSymbol(Symbol symbol, int caretPos) {
        Drawable symbolImage = getSymbolDrawable(symbol);
        String value = symbol.toString();
        editText.getText().insert(caretPos, value);

        // The whole text is copied into a new builder, the span is set over the inserted name, and
        // the copy is set back; e.g. caretPos 3 and name "tab" give a span from 3 to 6 and a caret
        // at 6.
        SpannableStringBuilder builder = new SpannableStringBuilder(editText.getText());
        builder.setSpan(new Symbol.SymbolImageSpan(symbolImage, DynamicDrawableSpan.ALIGN_BOTTOM, symbol), caretPos, caretPos + value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        editText.setText(builder, TextView.BufferType.SPANNABLE);
        editText.setSelection(caretPos + value.length());
    }

    @Override
    public void appendSymbol(Symbol symbol) {
        insertSymbol(symbol, editText.getText().length());
    }

    private Drawable getSymbolDrawable(Symbol symbol) {
        SoftReference<Drawable> ref = symbolDrawables.get(symbol);
        Drawable rectDrawable = null;
        if (ref != null) {
            rectDrawable = ref.get();
        }

        if (rectDrawable == null) {
            // The bitmap is sized from the EditText's current text size, so a later size change
            // still reuses the cached drawable.
            rectDrawable = symbol.createSymbolBitmapDrawable(SYMBOL_RECT_RADIUS, editText.getTextSize());
            symbolDrawables.put(symbol, new SoftReference<Drawable>(rectDrawable));
        }

        return rectDrawable;
    }
}
