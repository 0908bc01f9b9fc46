/*
 * Robolectric tests of symbol XML loading, script round trips with line breaks, and parsing
 * without an editor. The first test reads one XML file in two ways: through the keyboard's
 * SymbolManager from a stream, and through the model's SymbolManager singleton by way of a context
 * whose resources serve that XML.
 */
package com.solvilio.dataformattinglib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.solvilio.dataformattinglib.Scripts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SymbolXmlTest {

    @Test
    public void symbolElementsWithEndTagsKeepTheirAttributes() throws Exception {
        String file = "<symbols><symbol name=\"code\" type=\"barcode\" value=\"@barcode\"></symbol></symbols>";
        assertEquals("barcode", new com.solvilio.mxkeyboard.dataformatting.SymbolManager(new ByteArrayInputStream(file.getBytes())).findSymbol("code").getType());
        Context app = RuntimeEnvironment.getApplication();
        // Every raw resource opened through these Resources yields the test XML, so the singleton
        // loads it instead of the app's own file.
        Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                return new ByteArrayInputStream(file.getBytes());
            }
        };
        // The singleton is cleared so getInstance builds a new one from the wrapped context.
        // Clearing it again in finally keeps the test XML out of other tests.
        ReflectionHelpers.setStaticField(SymbolManager.class, "instance", null);
        try {
            SymbolManager symbols = SymbolManager.getInstance(new ContextWrapper(app) {
                @Override
                public Resources getResources() {
                    return resources;
                }
            });
            assertEquals("@barcode", symbols.findSymbol("code").getReplacementString());
        } finally {
            ReflectionHelpers.setStaticField(SymbolManager.class, "instance", null);
        }
    }

    @Test
    public void textWithLineBreaksParsesBack() throws Exception {
        // A CR LF pair and a symbol must come back unchanged after script generation and parsing.
        assertEquals("A\r\nB[code]", Scripts.content(Scripts.script("A\r\nB[code]")));
    }

    @Test
    public void parserWithoutEditorReadsCommas() throws Exception {
        // The parser is given a null editor here, and parseString must still return true for a
        // comma token.
        assertTrue(new DataFormatParser(RuntimeEnvironment.getApplication(), null).parseString(
                "//<solvilio_data_formatting><token_based><comma/></token_based></solvilio_data_formatting>\n"));
    }
}
