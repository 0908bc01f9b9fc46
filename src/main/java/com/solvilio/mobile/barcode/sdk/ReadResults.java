/*
 * Read results behind count and index access. ReaderDevice fills it with one result per read.
 */
package com.solvilio.mobile.barcode.sdk;

public class ReadResults {

    private final ReadResult[] results;

    ReadResults(ReadResult... results) {
        this.results = results;
    }

    public int getCount() {
        return results.length;
    }

    public ReadResult getResultAt(int index) {
        return results[index];
    }
}
