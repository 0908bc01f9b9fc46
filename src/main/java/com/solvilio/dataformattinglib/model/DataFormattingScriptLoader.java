package com.solvilio.dataformattinglib.model;

import android.content.Context;
import android.util.Log;

import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.DmccResponse;

import java.io.ByteArrayInputStream;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Fetches the formatting script from a DataMan reader with two commands sent one after the other.
 */
public class DataFormattingScriptLoader {

    public interface OnScriptReceivedListener {
        /**
         * Called when JavaScript formatting is not enabled on the reader (FORMAT.MODE is '0' on the reader).
         */
        void onJavaScriptNotEnabled();

        /**
         * Called when the script is received. If an exception has been thrown then the script should not be parsed.
         *
         * @param e Exception thrown.
         * @return If false, the script should not be parsed and the callback `onXmlParsed` will not be called.
         */
        boolean onScriptReceivedAndCanBeParsed(Throwable e);

        /**
         * Called when the script has been parsed. The parser will be `null` if the response had an error or no script data.
         *
         * @param parser {@link DataFormatParser} instance.
         */
        void onXmlParsed(DataFormatParser parser);
    }

    private Context context;
    private DataManSystem dms;
    private OnScriptReceivedListener mListener;

    public DataFormattingScriptLoader(Context context, DataManSystem dms) {
        this.context = context;
        this.dms = dms;
    }

    public void retrieveJavascriptFromReader(final SymbolEditor editor, OnScriptReceivedListener listener) {

        // Every callback reads this field, so cancel() silences late responses. A second call
        // redirects callbacks still pending from the first.
        this.mListener = listener;

        // Check if JavaScripts are enabled on the reader.
        dms.sendCommand("GET FORMAT.MODE", new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem dms, DmccResponse response) {
                // Only the payload "0" stops here. Any other value, including null, goes on to
                // fetch the script.
                if ("0".equals(response.getPayLoad())) {
                    if (mListener != null) {
                        mListener.onJavaScriptNotEnabled();
                    }
                    return;
                }

                dms.sendCommand("GET FORMAT.SCRIPT", null, dms.getTimeout(), true, new DataManSystem.OnResponseReceivedListener() {
                    @Override
                    public void onResponseReceived(DataManSystem dms, DmccResponse response) {
                        // The listener may veto parsing of the received script.
                        if (mListener != null && !mListener.onScriptReceivedAndCanBeParsed(response.getError())) {
                            return;
                        }

                        DataFormatParser parser = null;
                        // The parser stays null on an error, or on missing or empty binary data.
                        if (response.getError() == null && response.getBinaryData() != null && response.getBinaryData().length > 0) {
                            parser = parseScript(response.getBinaryData(), editor);
                        }

                        if (mListener != null) {
                            mListener.onXmlParsed(parser);
                        }
                    }
                });
            }
        });
    }

    /**
     * Parse failures are logged and swallowed. The parser is still returned with isValid() false,
     * so callers must check it.
     */
    private DataFormatParser parseScript(byte[] byteArray, SymbolEditor editor) {
        DataFormatParser parser = new DataFormatParser(context, editor);
        try {
            parser.parseInputStream(new ByteArrayInputStream(byteArray));
        } catch (XmlPullParserException e) {
            Log.d(getClass().getSimpleName(), "Failed to parse script", e);
        } catch (Exception e) {
            Log.d(getClass().getSimpleName(), "Failed to parse script", e);
        }

        return parser;
    }

    public void cancel() {
        this.mListener = null;
    }
}
