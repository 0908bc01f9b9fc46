package com.solvilio.dataman.sdk;

/**
 * Receives what the library logs: messages, exceptions and the bytes that pass to and from the
 * reader, each marked with the session they belong to.
 */
public interface Logger {

    boolean isEnabled();

    void setEnabled(boolean enabled);

    /**
     * Called once a connection, to mark all of its traffic.
     */
    int getNextUniqueSessionId();

    void log(String category, String message);

    void log(String category, String message, Exception exception);

    void logTraffic(int sessionId, boolean isRead, byte[] buffer, int offset, int count);
}
