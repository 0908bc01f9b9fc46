/*
 * Helpers that build the data formatting JavaScript from a raw template resource and send scripts
 * and mode commands to a DataMan reader. generateScript feeds the template and an Editable through
 * DataFormatGenerator, isScriptConformsToXML compares that output with a parsed reader script, and
 * the send methods wrap a script in SET FORMAT.SCRIPT with its byte length.
 */
package com.solvilio.dataformattinglib.util;

import android.content.Context;
import android.text.Editable;
import android.util.Log;

import com.solvilio.dataformattinglib.R;
import com.solvilio.dataformattinglib.model.DataFormatGenerator;
import com.solvilio.dataformattinglib.model.DataFormatParser;
import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.DmccResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DataFormattingUtils {

    /**
     * Compares trimmed lines pairwise only up to the shorter script, so extra lines on either side
     * still conform, and a null on either side also returns true; e.g. generated "a\nb" against
     * received " a \nb\nc" gives true.
     */
    public static boolean isScriptConformsToXML(Context context, Editable editable, DataFormatParser parser) {
        String generatedScript = generateScript(context, editable, false);
        String receivedScript = parser.getJavascript();
        if (receivedScript != null && generatedScript != null) {
            String[] generated = generatedScript.trim().split("\n");
            String[] received = receivedScript.trim().split("\n");
            for(int i = 0; i < generated.length && i < received.length; i++) {
                if (!generated[i].trim().equals(received[i].trim())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns null instead of throwing when the template cannot be read or generation fails; the
     * exception is logged.
     */
    public static String generateScript(Context context, Editable editable, boolean addComments)
    {
        String result = null;
        try {
            InputStream scriptInputStream = context.getResources().openRawResource(R.raw.dataformatter_template);
            DataFormatGenerator generator = new DataFormatGenerator(context, new String(readAllBytes(scriptInputStream), "UTF-8"));
            generator.parseEditable(editable);
            result = generator.getGeneratedString(addComments);
        } catch (Exception e) {
            Log.e(DataFormattingUtils.class.getSimpleName(), "Failed to generate js", e);
        }
        return result;
    }

    public static void sendJavascriptToReader(DataManSystem dms, String script,
                                       DataManSystem.OnResponseReceivedListener responseReceivedListener) {
        // The command's length is the byte count, not the char count, since the payload goes out
        // as bytes in the platform default charset.
        byte[] scriptBytes = script.getBytes();
        final String command = "SET FORMAT.SCRIPT " + scriptBytes.length;
        dms.sendCommand(command, scriptBytes, dms.getTimeout(), false, responseReceivedListener);
    }

    /**
     * Blocks until the reader answers; true means the response carried no error.
     */
    public static boolean sendJavascriptToReaderSync(DataManSystem dms, String script) throws Exception {
        byte[] scriptBytes = script.getBytes();
        final String command = "SET FORMAT.SCRIPT " + scriptBytes.length;
        DmccResponse response = dms.sendCommandSync(command, scriptBytes, dms.getTimeout(), false);
        return response.getError() == null;
    }

    public static void enableDataFormatting(DataManSystem dms) {
        dms.sendCommand("SET FORMAT.MODE 1");
    }

    private static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[2048];

        try {
            // Reads 2048-byte chunks until read returns 0 or -1; the finally closes the stream
            // even if a read throws.
            while ((nRead = inputStream.read(data)) > 0) {
                buffer.write(data, 0, nRead);
            }
        } finally {
            inputStream.close();
        }

        return buffer.toByteArray();
    }

}
