/*
 * Checks the symbol editing path. A parsed format applied by KeyboardSymbolEditor types a
 * formatted read into a field. SpannableUtils drops symbol spans when no generator is given. An
 * unsupported symbol still draws. A format fed through DataFormatGenerator parses back to the same
 * text and symbols.
 */
package com.solvilio.mxkeyboard.dataformatting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.widget.EditText;

import com.solvilio.mxkeyboard.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyboardSymbolEditorTest {

    @Test
    public void appliesAParsedFormatToTheKeyboardsField() throws Exception {
        SymbolManager symbols = new SymbolManager(RuntimeEnvironment.getApplication());
        KeyboardSymbolEditor editor = new KeyboardSymbolEditor();
        // The format sits in "//" lines ahead of the code: the text "ID:", then code, cr and crlf;
        // parseString reports success as true.
        assertTrue(new DataFormatParser(symbols, editor).parseString(
                "//<solvilio_data_formatting><token_based><text>ID:</text>\n"
                + "//<code/><cr/><crlf/></token_based></solvilio_data_formatting>\n"
                + "output.content = decodeResults[0].content;\n"));

        EditText field = Host.focusedField();
        editor.applyFormat(Host.startKeyboard(field), "42");
        // Applying the format to the read "42" must leave "ID:42\r\n" in the field.
        Host.idleUntil(() -> field.getText().toString().equals("ID:42\r\n"));
    }

    @Test
    public void textAndSymbolsRenderGenerateAndParseBack() throws Exception {
        SymbolManager symbols = new SymbolManager(RuntimeEnvironment.getApplication());
        SpannableStringBuilder format = new SpannableStringBuilder("A\r\ncodeB");
        // The span covers indices 3 to 7, the word "code" after "A\r\n", so that word stands for
        // the code symbol.
        format.setSpan(new SymbolImageSpan(new ColorDrawable(), DynamicDrawableSpan.ALIGN_BOTTOM, symbols.findSymbol("code")), 3, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // With no generator the span's text is dropped and the plain text is kept.
        assertEquals("A\r\nB", SpannableUtils.parseEditable(format, null));
        assertTrue(Symbol.createUnsupportedSymbol("beep").createSymbolBitmapDrawable(10, 12).getBounds().width() > 0);

        DataFormatGenerator generator = new DataFormatGenerator("%xmlcontent%\n%jscontent%", true);
        // A first format is generated and fetched, so the second parse checks that nothing of
        // "first" carries over into the next output.
        SpannableUtils.parseEditable(new SpannableStringBuilder("first"), generator);
        generator.getGeneratedString();
        SpannableUtils.parseEditable(format, generator);
        StringBuilder parsed = new StringBuilder();
        // A SymbolEditor that records text as it comes and symbols as "[name]"; inserted symbols
        // are ignored.
        assertTrue(new DataFormatParser(symbols, new SymbolEditor() {
            public void appendText(CharSequence text) {
                parsed.append(text);
            }

            public void insertSymbol(Symbol symbol, int pos) {
            }

            public void appendSymbol(Symbol symbol) {
                parsed.append('[').append(symbol.getName()).append(']');
            }
        }).parseString(generator.getGeneratedString()));
        assertEquals("A\r\n[code]B", parsed.toString());
    }
}
