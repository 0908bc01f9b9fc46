/*
 * Test helpers that convert between bracketed text, such as "A[code]", and the app's formatting
 * script. script feeds the text pieces and the looked-up symbols into an EditableSymbolEditor,
 * then generates the script from it. content parses a script into a fresh editor and writes each
 * symbol span back as [name]. Tests can then compare round trips as plain strings.
 */
package com.solvilio.dataformattinglib;

import android.content.Context;
import android.text.Spanned;

import com.solvilio.dataformattinglib.model.DataFormatParser;
import com.solvilio.dataformattinglib.model.EditableSymbolEditor;
import com.solvilio.dataformattinglib.model.Symbol;
import com.solvilio.dataformattinglib.model.SymbolManager;
import com.solvilio.dataformattinglib.util.DataFormattingUtils;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formatting content written as text with each symbol as [name], e.g. "[code]-[crlf]".
 */
public final class Scripts {

    /**
     * \w+ matches only letters, digits and underscores, so brackets around other characters stay
     * plain text.
     */
    private static final Pattern SYMBOL = Pattern.compile("\\[(\\w+)\\]");

    /**
     * The script the app generates for the content.
     */
    public static String script(String content) {
        Context context = RuntimeEnvironment.getApplication();
        EditableSymbolEditor editor = new EditableSymbolEditor();
        Matcher symbol = SYMBOL.matcher(content);
        int pos = 0;
        while (symbol.find()) {
            // Example: for "A[code]B", "A" is appended, then the code symbol, and "B" is appended
            // after the loop.
            editor.appendText(content.substring(pos, symbol.start()));
            editor.appendSymbol(SymbolManager.getInstance(context).findSymbol(symbol.group(1)));
            pos = symbol.end();
        }
        editor.appendText(content.substring(pos));
        return DataFormattingUtils.generateScript(context, editor.getEditable(), true);
    }

    /**
     * The content a script loads into an editor.
     */
    public static String content(String script) throws Exception {
        EditableSymbolEditor editor = new EditableSymbolEditor();
        new DataFormatParser(RuntimeEnvironment.getApplication(), editor).parseString(script);
        return content(editor.getEditable());
    }

    public static String content(Spanned text) {
        Symbol.SymbolImageSpan[] spans = text.getSpans(0, text.length(), Symbol.SymbolImageSpan.class);
        // getSpans makes no promise about order, so the spans are sorted by start to emit text and
        // symbols in document order.
        Arrays.sort(spans, Comparator.comparingInt(text::getSpanStart));
        StringBuilder content = new StringBuilder();
        int pos = 0;
        for (Symbol.SymbolImageSpan span : spans) {
            content.append(text, pos, text.getSpanStart(span)).append('[').append(span.getSymbol().getName()).append(']');
            // The characters a span covers are skipped, so only the [name] stands for the symbol.
            pos = text.getSpanEnd(span);
        }
        return content.append(text, pos, text.length()).toString();
    }
}
