package com.solvilio.dataman.sdk.exceptions;

/**
 * A failure of the connection to the reader through the companion app, or of a command on it.
 */
public class MXConnectException extends Exception {

    public MXConnectException(String message) {
        super(message);
    }
}
