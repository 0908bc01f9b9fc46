/*
 * Builds symbols and text into an in-memory spannable buffer with no view, read back through
 * getEditable; each symbol becomes its name text under a span that records the Symbol.
 */
package com.solvilio.dataformattinglib.model;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;

public class EditableSymbolEditor implements SymbolEditor {

    private Editable editable;
    private Drawable defaultDrawable;

    public EditableSymbolEditor() {
        editable = new SpannableStringBuilder();
        // One empty ColorDrawable is shared by every span, so no symbol image is rendered here.
        defaultDrawable = new ColorDrawable();
    }

    @Override
    public void insertSymbol(Symbol symbol, int caretPos) {
        String value = symbol.getName();
        editable.insert(caretPos, value);

        // The span covers exactly the inserted name, e.g. caretPos 0 and a name of length 5 give 0
        // to 5.
        editable.setSpan(new Symbol.SymbolImageSpan(defaultDrawable, DynamicDrawableSpan.ALIGN_BOTTOM, symbol), caretPos, caretPos + value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void appendSymbol(Symbol symbol) {
        insertSymbol(symbol, editable.length());
    }

    @Override
    public void appendText(CharSequence text) {
        editable.append(text);
    }

    public Editable getEditable() {
        return editable;
    }
}
