/*
 * Loads the symbol definitions from a raw XML resource once, on the first getInstance call, and
 * serves them to lookups by name or alternate name. The constructor reads the resource through
 * loadSymbols and records success in symbolsLoaded; getSymbols and findSymbol then read the
 * resulting list.
 */
package com.solvilio.dataformattinglib.model;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.solvilio.dataformattinglib.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Singleton to centralize management of symbols.
 */
public final class SymbolManager {

    private static SymbolManager instance = null;

    /**
     * Retrieve the singleton SymbolManager.
     * @param context the android context to access resources.
     * @return The SymbolManager singleton instance.
     */
    public static synchronized SymbolManager getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is used; later contexts are ignored.
            instance = new SymbolManager(context);
        }
        return instance;
    }

    private boolean symbolsLoaded = false;
    private List<Symbol> symbols;

    private SymbolManager(Context context) {
        try {
            try (InputStream is = context.getResources().openRawResource(R.raw.dataformatting_symbols)) {
                symbols = loadSymbols(is);
            }
            symbolsLoaded = true;
        } catch (Exception e) {
            // On failure, symbols stays null and symbolsLoaded stays false, so callers need
            // isSymbolsLoaded() to be true before calling findSymbol or getSymbols.
            Log.w(getClass().getSimpleName(), "Failed to load symbols", e);
        }
    }

    public List<Symbol> getSymbols() {
        return symbols;
    }

    public boolean isSymbolsLoaded() {
        return symbolsLoaded;
    }

    public Symbol findSymbol(String symName) {
        for (Symbol symbol : symbols) {
            // This is a linear scan in definition order: the first symbol whose name or alt_name
            // equals symName wins, so a later duplicate in the file is never returned.
            if (symbol.name.equals(symName) || symbol.alt_name != null && symbol.alt_name.equals(symName)) {
                return symbol;
            }
        }

        // No symbol was found.
        return null;
    }

    /**
     * Load the symbols from the given symbol definition xml.
     */
    private final List<Symbol> loadSymbols(InputStream is) throws IOException, XmlPullParserException {

        ArrayList<Symbol> result = new ArrayList<>();

        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding leaves the parser to detect the encoding from the stream.
        parser.setInput(is, null);

        int eventType = parser.getEventType();
        String tagName;
        Symbol symbol;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            tagName = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Only symbol start tags are read; other tags and text are skipped, and a
                    // missing attribute leaves its field null.
                    if ("symbol".equals(tagName)) {
                        symbol = new Symbol();
                        symbol.name = parser.getAttributeValue(null, "name");
                        symbol.alt_name = parser.getAttributeValue(null, "alt_name");
                        symbol.label = parser.getAttributeValue(null, "label");
                        symbol.replacement = parser.getAttributeValue(null, "value");
                        symbol.script = StringEscapeUtils.unescapeXml(parser.getAttributeValue(null, "js"));
                        // Every loaded symbol is marked supported, unlike those made by
                        // createUnsupportedSymbol.
                        symbol.supported = true;

                        result.add(symbol);
                    }
                    break;
            }
            eventType = parser.next();
        }

        return result;
    }
}
