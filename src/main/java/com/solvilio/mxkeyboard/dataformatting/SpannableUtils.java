package com.solvilio.mxkeyboard.dataformatting;

import android.text.Editable;

import java.util.Arrays;

/**
 * Utility class for parsing styled strings
 */
public class SpannableUtils {

    /**
     * Searches for symbol image spans inside text and calls the listener when found
     * @param editable Input string
     * @param listener Span listener
     * @return Unformatted string containing the element of the input containing only plain text
     *         and values returned from the listener
     */
    public static String parseEditable(Editable editable, EditTextSymbolEditor.SymbolParserListener listener) {
        StringBuilder builder = new StringBuilder();
        // getSpans does not promise document order, so the spans are sorted by start offset. The
        // spans are assumed not to overlap.
        SymbolImageSpan[] spans = editable.getSpans(0, editable.length(), SymbolImageSpan.class);
        Arrays.sort(spans, (a, b) ->  editable.getSpanStart(a) - editable.getSpanStart(b));
        int pos = 0;
        for(SymbolImageSpan span : spans) {
            int start = editable.getSpanStart(span);
            int end = editable.getSpanEnd(span);
            // Plain text from the end of the previous span up to this span; it may be empty when
            // two symbols are adjacent.
            CharSequence seq = editable.subSequence(pos, start);
            builder.append(seq);
            if(listener != null) {
                Symbol symbol = span.getSymbol();
                // Called even when the text is empty; the trailing run below is reported only when
                // non-empty.
                listener.subtext(seq.toString());
                if(symbol != null) {
                    String substring = listener.symbolFound(symbol);
                    if (substring != null) {
                        builder.append(substring);
                    }
                }
            }
            // The span's placeholder characters are skipped; only the listener's return value
            // stands in for them.
            pos = end;
        }

        CharSequence seq = editable.subSequence(pos, editable.length());
        builder.append(seq);
        if(listener != null && seq.length() > 0) {
            listener.subtext(seq.toString());
        }

        return builder.toString();
    }
}
