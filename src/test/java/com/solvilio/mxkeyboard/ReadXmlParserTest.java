/*
 * Checks that ReadXmlParser fills a Bundle from a result XML. "GOOD READ" sets goodread, the
 * base64 full_string "MTIzNA==" comes out as "1234", and the symbology is copied. A validation
 * status of error clears valid and keeps its message.
 */
package com.solvilio.mxkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadXmlParserTest {

    @Test
    public void readsTheGeneralAndValidationSections() throws Exception {
        Bundle result = new Bundle();
        ReadXmlParser.parse("<result><general><status>GOOD READ</status>"
                + "<full_string encoding=\"base64\">MTIzNA==</full_string><symbology>QR</symbology></general>"
                + "<validation><status>error</status><error>too short</error></validation></result>", result);
        assertTrue(result.getBoolean("goodread"));
        assertEquals("1234", result.getString("full_string"));
        assertEquals("QR", result.getString("symbology"));
        // The default of true means false can only come from the parser setting the key.
        assertEquals(false, result.getBoolean("valid", true));
        assertEquals("too short", result.getString("validation_error"));
    }
}
