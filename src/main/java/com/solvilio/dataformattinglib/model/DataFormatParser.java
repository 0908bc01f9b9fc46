package com.solvilio.dataformattinglib.model;

import android.content.Context;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import org.apache.commons.text.StringEscapeUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class for parsing data formatting script into the corresponding formatting symbols
 */
public class DataFormatParser {

    /**
     * Set once in the constructor. A null editor skips symbols, tagged text and commas.
     */
    private SymbolEditor editor;
    private Context context;
    private String javascript;
    private boolean valid = false;
    private boolean hasUnsupportedSymbol;
    private int scriptVersion;

    /**
     * New DataFormatParser, constructs symbols in the given editor.
     *
     * @param context the context used to access resources
     * @param editor editor to send symbols and text to
     */
    public DataFormatParser(Context context, SymbolEditor editor) {
        this.context = context;
        this.editor = editor;
    }

    /**
     * Parse a string as data formatting script. If the string is valid script, will create symbols and populate the editor supplied in
     * the constructor. Determine validity by calling isValid().
     *
     * @param str data formatting script
     * @throws IOException
     * @throws XmlPullParserException
     */
    public boolean parseString(String str) throws IOException, XmlPullParserException{
        // getBytes and the InputStreamReader both use the platform default charset, so the text
        // decodes as it was encoded.
        InputStream is = new ByteArrayInputStream(str.getBytes());
        return parseInputStream(is);
    }

    /**
     * Parse an input stream as data formatting script. If the stream is valid script, will create symbols and populate the editor
     * supplied in the constructor. Determine validity by calling isValid().
     *
     * @param is input stream
     * @throws IOException
     * @throws XmlPullParserException
     */
    public boolean parseInputStream(InputStream is) throws IOException, XmlPullParserException{

        //Strip out the XML from the data formatting script.
        StringBuilder xml = new StringBuilder();
        StringBuilder script = new StringBuilder();

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only lines whose first two characters are "//" count as XML. They are joined
                // without line breaks, with the prefix stripped. Indented JavaScript lines never
                // start with it.
                if (line.startsWith("//")) {
                    xml.append(line.substring(2));
                } else {
                    script.append(line);
                    script.append('\n');
                }
            }
        } finally {
            // Closing the reader also closes the given stream.
            reader.close();
        }

        javascript = script.toString();

        // Symbols and text may already be in the editor even when this returns false.
        valid = parseXml(xml.toString());
        return valid;
    }

    /**
     * Return true if the last script parsed contained a formatting symbol that is not
     * supported by QSA
     *
     * @return true if the last script parsed contained an unsupported symbol, false otherwise
     */
    public boolean hasUnsupportedSymbol() {
        return this.hasUnsupportedSymbol;
    }

    /**
     * Get the parsed javascript from the last script parsed
     *
     * @return parsed javascript
     */
    public String getJavascript() { return javascript; }

    /**
     * Whether or not the last script parsed was valid
     *
     * @return true if valid script, false otherwise
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Get the version number of the script format, taken from the version attribute of the document tag.
     * 0 if the attribute version is completely missing.
     *
     * @return 0 or version number of the last parsed script
     */
    public int getScriptVersion() { return scriptVersion; }

    /**
     * Valid only when both solvilio_data_formatting and token_based start tags occur. Unknown tags
     * do not make the script invalid.
     */
    private boolean parseXml(String xml) throws XmlPullParserException, IOException{
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(xml));

        int eventType = parser.getEventType();

        String tagName;
        String text;
        Symbol symbol = null;
        boolean correctDocumentTag = false;
        boolean correctTypeTag = false;
        boolean throwAwayText = false;
        hasUnsupportedSymbol = false;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            tagName = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if ("solvilio_data_formatting".equals(tagName)) {
                        String scriptVersion = parser.getAttributeValue(null, "script-version");
                        if (scriptVersion != null) {
                            // A non-numeric script-version throws NumberFormatException, which is
                            // unchecked and leaves parseString.
                            this.scriptVersion = Integer.valueOf(scriptVersion);
                        }
                        else {
                            // A missing attribute means version 0.
                            this.scriptVersion = 0;
                        }
                        correctDocumentTag = true;
                    } else if ("token_based".equals(tagName)) {
                        correctTypeTag = true;
                    } else if ("text".equals(tagName)) {
                        // While this flag is set, text events are appended to the editor. Text
                        // outside text tags, including whitespace, is dropped.
                        throwAwayText = true;
                    } else if (symbol == null) {
                        // Check to see if the tag is actually a symbol.
                        symbol = SymbolManager.getInstance(context).findSymbol(tagName);
                        if (symbol == null) {
                            // Assume for now that if named as per comma, then it is a comma
                            if ("comma".equals(tagName)) {
                                // A comma becomes plain text, not a symbol.
                                if (editor != null) {
                                    editor.appendText(",");
                                }
                            } else {
                                hasUnsupportedSymbol = true;
                                // The tag becomes a placeholder symbol so it still appears, and
                                // the unsupported flag is set.
                                symbol = Symbol.createUnsupportedSymbol(tagName);
                            }
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("text".equals(tagName)) {
                        throwAwayText = false;
                    }
                    // On any end tag, append the pending symbol to the editor.
                    if (editor != null && symbol != null) {
                        editor.appendSymbol(symbol);
                        symbol = null;
                    }
                    break;
                case XmlPullParser.TEXT:
                    if (throwAwayText && editor != null) {
                        text = parser.getText();
                        text = StringEscapeUtils.unescapeXml(text);
                        editor.appendText(text);
                    }
                    break;
            }
            eventType = parser.next();
        }

        return correctDocumentTag && correctTypeTag;
    }
}
