package com.solvilio.mxkeyboard.dataformatting;

import static org.junit.Assert.assertTrue;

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
        assertTrue(new DataFormatParser(symbols, editor).parseString(
                "//<solvilio_data_formatting><token_based><text>ID:</text>\n"
                + "//<code/><cr/><crlf/></token_based></solvilio_data_formatting>\n"
                + "output.content = decodeResults[0].content;\n"));

        EditText field = Host.focusedField();
        editor.applyFormat(Host.startKeyboard(field), "42");
        Host.idleUntil(() -> field.getText().toString().equals("ID:42\r\n"));
    }
}
