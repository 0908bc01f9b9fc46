package com.solvilio.dataman.sdk;

/**
 * Base of the transports that carry a DataManSystem's bytes. The public calls run the transport's
 * implementation and hand what passes through them to the Logger, when one is set.
 */
public abstract class SystemConnectorBase {

    private Logger logger;
    private int sessionId;

    protected abstract int connectImpl(int timeoutMs) throws Exception;

    protected abstract void disconnectImpl() throws Exception;

    protected abstract void writeImpl(byte[] buffer, int offset, int length) throws Exception;

    protected abstract int readImpl(byte[] buffer, int offset, int length);

    protected abstract int readImpl(byte[] buffer, int offset, int length, int timeoutMs);

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Starts a new session for the traffic log, then connects.
     *
     * @return the milliseconds the connection took
     */
    public int connect(int timeoutMs) throws Exception {
        if (logger != null) {
            sessionId = logger.getNextUniqueSessionId();
        }
        return connectImpl(timeoutMs);
    }

    public void disconnect() throws Exception {
        disconnectImpl();
    }

    public void write(byte[] buffer, int offset, int length) throws Exception {
        writeImpl(buffer, offset, length);
        if (logger != null) {
            logger.logTraffic(sessionId, false, buffer, offset, length);
        }
    }

    /**
     * @return the count of bytes read, or -1 once the connection has ended
     */
    public int read(byte[] buffer, int offset, int length, int timeoutMs) {
        int count = readImpl(buffer, offset, length, timeoutMs);
        if (count > 0 && logger != null) {
            logger.logTraffic(sessionId, true, buffer, offset, count);
        }
        return count;
    }

    protected void log(String category, String message) {
        if (logger != null) {
            logger.log(category, message);
        }
    }
}
