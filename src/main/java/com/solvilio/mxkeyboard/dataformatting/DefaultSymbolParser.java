package com.solvilio.mxkeyboard.dataformatting;

/**
 * Turns symbols into plain text for parseEditable. Unsupported symbols become "[]", barcode
 * symbols become the scanned string given at construction, keycodes become their display name in
 * brackets, and all others become their value. Text runs need nothing because parseEditable copies
 * them itself.
 */
public class DefaultSymbolParser implements EditTextSymbolEditor.SymbolParserListener {

    private String readString;

    public DefaultSymbolParser(String readString) {
        this.readString = readString;
    }

    @Override
    public String symbolFound(Symbol symbol) {
        if(!symbol.isSupported()) {
            return "[]";
        }
        switch(symbol.getType()) {
            case Symbol.TYPE_BARCODE:
                return readString;
            case Symbol.TYPE_KEYCODE:
                return "[" + symbol.getDisplayName() + "]";
            default:
                return symbol.getValue();
        }
    }

    @Override
    public void subtext(String text) {}
}
