package com.solvilio.mxkeyboard.dataformatting;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Manages the symbols to be shown to the user. (Loads them from a xml and keeps them in a list.)
 */
public class SymbolManager {

    private List<Symbol> symbols = new ArrayList<>();

    @SuppressWarnings("unused")
    public SymbolManager(Context ctx) {
        try {
            // Reads dataformatting.xml from the app assets once. Any failure while opening or
            // parsing is only logged, and leaves no symbols.
            InputStream dataFormattingStream = ctx.getAssets().open("dataformatting.xml");
            try {
                symbols = loadSymbols(dataFormattingStream);
            } finally {
                dataFormattingStream.close();
            }
        } catch (Exception e) {
            Log.w(getClass().getSimpleName(), "Failed to load symbols", e);
        }
    }

    public SymbolManager(InputStream xml) throws IOException, XmlPullParserException {
        symbols = loadSymbols(xml);
    }

    @SuppressWarnings("unused")
    public void addSymbol(Symbol symbol) {
        symbols.add(symbol);
    }

    /**
     * Loads symbols from xml only on constructing the class, to prevent constant IO operations
     */
    private final List<Symbol> loadSymbols(InputStream xml) throws IOException, XmlPullParserException {
        ArrayList<Symbol> symbols = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(xml, null);
        // Walks every parse event up to the end of the document. Symbols are added in file order,
        // one per opening symbol tag, where its attributes are read.
        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
            // For text and other non-tag events the name is null. The equals call is made on the
            // literal, so null is harmless there.
            String tagname = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if ("symbol".equals(tagname)) {
                        Symbol s = new Symbol();
                        s.name = parser.getAttributeValue(null, "name");
                        s.displayName = parser.getAttributeValue(null, "displayName");
                        s.type = parser.getAttributeValue(null, "type");
                        s.value = parser.getAttributeValue(null, "value");
                        // The js attribute is XML-unescaped again after the parser's own decoding.
                        // Entities written double-escaped in the file become plain script text.
                        s.script = StringEscapeUtils.unescapeXml(parser.getAttributeValue(null, "js"));
                        // Every symbol loaded from the file is marked supported.
                        s.supported = true;
                        symbols.add(s);
                    }
            }
        }
        return symbols;
    }

    /**
     * Linear, case-sensitive search by name. Returns the first match in load order, or null when
     * nothing matches.
     */
    public Symbol findSymbol(String name) {
        for (Symbol s: symbols) {
            if (s.name.equals(name)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Returns the live list, so later addSymbol calls are visible to every holder of it.
     */
    public List<Symbol> getSymbols() {
        return symbols;
    }
}
