package com.solvilio.mxkeyboard.dataformatting;

/**
 * Interface for an object that can manage the symbol renders of string formatting
 */
public interface SymbolEditor {

    /**
     * Parsers call these in document order; the pos given to insertSymbol is a character offset
     * into the current text.
     */
    void appendText(CharSequence text);
    void insertSymbol(Symbol symbol, int pos);
    void appendSymbol(Symbol symbol);

}
