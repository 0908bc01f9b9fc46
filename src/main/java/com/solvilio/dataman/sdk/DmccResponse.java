package com.solvilio.dataman.sdk;

/**
 * The reader's answer to one command.
 */
public class DmccResponse {

    private final Exception error;
    private final String payLoad;
    private final byte[] binaryData;

    DmccResponse(Exception error, String payLoad, byte[] binaryData) {
        this.error = error;
        this.payLoad = payLoad;
        this.binaryData = binaryData;
    }

    /**
     * Null when the command succeeded; otherwise why it failed, an error status or no answer in
     * time among them.
     */
    public Exception getError() {
        return error;
    }

    /**
     * The answer as text.
     */
    public String getPayLoad() {
        return payLoad;
    }

    /**
     * The answer's bytes, only for a command sent with binaryResponse set; null otherwise.
     */
    public byte[] getBinaryData() {
        return binaryData;
    }
}
