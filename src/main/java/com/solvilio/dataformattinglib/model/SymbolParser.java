/*
 * Two callbacks: one maps a Symbol to a String, one accepts text.
 */
package com.solvilio.dataformattinglib.model;

public interface SymbolParser {
    String symbolFound(Symbol symbol);
    void subtext(String text);
}
