package com.solvilio.dataformattinglib.model;

/**
 * Interface for inserting data formatting symbols at the system level
 */
public interface SymbolEditor {

    /**
     * Add formatting symbol at the given insertion point
     *
     * @param symbol formatting symbol to insert
     * @param insertionPoint index in the edit box to insert symbol.
     */
    void insertSymbol(Symbol symbol, int insertionPoint);

    /**
     * Add formatting symbol at the end of the editor
     *
     * @param symbol formatting symbol to append
     */
    void appendSymbol(Symbol symbol);

    /**
     * Append plain text to the editor
     *
     * @param text the text to append
     */
    void appendText(CharSequence text);
}
