/*
 * A single read outcome: whether the read was good, and the string read. Both are fixed when it is
 * constructed.
 */
package com.solvilio.mobile.barcode.sdk;

public class ReadResult {

    private final boolean goodRead;
    private final String readString;

    ReadResult(boolean goodRead, String readString) {
        this.goodRead = goodRead;
        this.readString = readString;
    }

    public boolean isGoodRead() {
        return goodRead;
    }

    public String getReadString() {
        return readString;
    }
}
