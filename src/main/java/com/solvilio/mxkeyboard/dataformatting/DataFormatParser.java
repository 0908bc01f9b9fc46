/*
 * Reads a formatting string back into an editor. Lines that start with "//" lose that prefix and
 * are joined into an XML document; all other lines, each with its newline, make up the JavaScript.
 * A pull parser then walks the XML. The content of text elements goes to the editor as text, and
 * any other element is looked up in the SymbolManager and appended as a symbol, with unknown names
 * turned into unsupported symbols. The script, the validity and the unsupported flag stay in
 * fields for the getters.
 */
package com.solvilio.mxkeyboard.dataformatting;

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
 * Parser for Solvilio formatting strings
 */
public class DataFormatParser {

    static final String JSCOMMENT = "//";
    /**
     * Only ever set to true, so once set it stays true for later parses on the same instance.
     */
    private boolean hasUnsupportedSymbol;
    private String javascript;
    private boolean valid;

    private SymbolEditor editor;
    private SymbolManager symbols;

    public DataFormatParser(SymbolManager symbols, SymbolEditor editor) {
        this.symbols = symbols;
        this.editor = editor;
    }

    /**
     * Parses a format message string and updates the editor
     * @param str Input string
     * @return True on success, false otherwise
     * @throws IOException
     * @throws XmlPullParserException
     */
    public boolean parseString(String str) throws IOException, XmlPullParserException {
        // getBytes and the InputStreamReader both use the platform default charset, so the round
        // trip matches.
        return parseInputStream(new ByteArrayInputStream(str.getBytes()));
    }

    /**
     * Parses a format message stream and updates the editor
     * @param istream Input stream
     * @return True on success, false otherwise
     * @throws IOException
     * @throws XmlPullParserException
     */
    public boolean parseInputStream(InputStream istream) throws IOException, XmlPullParserException {
        StringBuilder xmlBuilder = new StringBuilder();
        StringBuilder jsBuilder = new StringBuilder();
        BufferedReader breader = new BufferedReader(new InputStreamReader(istream));
        try {
            String line = null;
            while((line = breader.readLine()) != null) {
                if(line.startsWith(JSCOMMENT)) {
                    // Lines are joined without separators; XmlBuilder puts each tag on its own
                    // line and writes text line breaks as character references, so no content is
                    // lost.
                    xmlBuilder.append(line.substring(JSCOMMENT.length()));
                } else {
                    jsBuilder.append(line);
                    jsBuilder.append('\n');
                }
            }
        } finally {
            breader.close();
        }
        javascript = jsBuilder.toString();
        // Stored as well as returned, so isValid reports the last parse.
        return (valid = parseXml(xmlBuilder.toString()));
    }

    public boolean hasUnsupportedSymbol() {
        return hasUnsupportedSymbol;
    }

    public String getJavascript() {
        return javascript;
    }

    public boolean isValid() {
        return valid;
    }

    private boolean parseXml(String xml) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        boolean hasroot = false;
        boolean hastoken = false;
        Symbol symbol = null;
        boolean intext = false;
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(xml));
        int event = parser.getEventType();
        while(event != XmlPullParser.END_DOCUMENT) {
            // getName is null for TEXT events, so the tag comparisons below fail for them.
            String name = parser.getName();
            switch(event) {
                case XmlPullParser.START_TAG:
                    if("solvilio_data_formatting".equals(name)) {
                        hasroot = true;
                    } else if("token_based".equals(name)) {
                        hastoken = true;
                    } else if("text".equals(name)) {
                        intext = true;
                    } else if(symbol == null) {
                        symbol = symbols.findSymbol(name);
                        if(symbol == null) {
                            hasUnsupportedSymbol = true;
                            symbol = Symbol.createUnsupportedSymbol(name);
                        }
                    }
                    break;
                case XmlPullParser.TEXT:
                    if(intext && editor != null) {
                        editor.appendText(StringEscapeUtils.unescapeXml(parser.getText()));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if("text".equals(name)) {
                        intext = false;
                    }
                    // Any end tag flushes the pending symbol, so a self-closing tag such as <x/>
                    // yields START_TAG then END_TAG and is appended at once; end tags of text or
                    // root elements find no pending symbol.
                    if(editor != null && symbol != null) {
                        editor.appendSymbol(symbol);
                        symbol = null;
                    }
                    break;
            }
            event = parser.next();
        }
        // Success only needs both root tags to have been seen; what is inside them is not checked.
        return hasroot && hastoken;

    }
}
