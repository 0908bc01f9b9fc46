package com.solvilio.mxkeyboard.dataformatting;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.solvilio.mxkeyboard.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class KeyboardSymbolEditorTest {

    @Test
    public void appliesAParsedFormatToTheKeyboardsField() throws Exception {
        SymbolManager symbols = new SymbolManager(new ByteArrayInputStream((
                "<symbols><symbol name=\"code\" displayName=\"Code\" type=\"barcode\"/>"
                + "<symbol name=\"enter\" displayName=\"Enter\" type=\"keycode\" value=\"66\"/>"
                + "<symbol name=\"dash\" displayName=\"-\" type=\"char\" value=\"-\"/></symbols>").getBytes()));
        KeyboardSymbolEditor editor = new KeyboardSymbolEditor();
        assertTrue(new DataFormatParser(symbols, editor).parseString(
                "//<solvilio_data_formatting><token_based><text>ID:</text>\n"
                + "//<code/><dash/><enter/></token_based></solvilio_data_formatting>\n"
                + "output.content = decodeResults[0].content;\n"));

        EditText field = Host.focusedField();
        editor.applyFormat(Host.startKeyboard(field), "42");
        Host.idleUntil(() -> field.getText().toString().equals("ID:42-\n"));
    }
}
