package com.solvilio.dataman.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.solvilio.dataman.sdk.exceptions.MXConnectException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A reader spoken to in commands over a connector.
 *
 * The bytes between this class and the reader: each message is a header line of words split by
 * single spaces and ended by '\n', then the bytes its last word counts. Text is UTF-8.
 * <pre>
 * to the reader    "C id command\n"            a command without data
 *                  "D id command\n" data       a command with data; the command's own last word
 *                                              is the count of the data bytes that follow
 * from the reader  "R id status n\n" n bytes   the answer to command id: status 0 is success, any
 *                                              other an error; the bytes are its payload
 *                  "S good n\n" n bytes        a read result the reader sends by itself: good is 1
 *                                              for a good read, else 0; the bytes are the read string
 * </pre>
 */
public class DataManSystem {

    public interface OnResponseReceivedListener {
        void onResponseReceived(DataManSystem dataManSystem, DmccResponse response);
    }

    /**
     * What the reader sends by itself, and the loss of the connection, for the system's owner.
     */
    public interface OnReaderEventListener {
        void onReadResultReceived(DataManSystem dataManSystem, boolean goodRead, String readString);

        void onDisconnected(DataManSystem dataManSystem);
    }

    private static final int DEFAULT_TIMEOUT = 5000;

    /**
     * A command waiting for its answer. Sync callers wait on it.
     */
    private static class Command {
        final boolean binaryResponse;
        final OnResponseReceivedListener listener;
        DmccResponse response;
        Runnable timeout;

        Command(boolean binaryResponse, OnResponseReceivedListener listener) {
            this.binaryResponse = binaryResponse;
            this.listener = listener;
        }
    }

    private final SystemConnectorBase connector;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Command> commands = new ConcurrentHashMap<>();
    private final AtomicInteger lastCommandId = new AtomicInteger();
    private volatile boolean connected;
    private volatile OnReaderEventListener readerEventListener;

    /**
     * A system on the reader that the companion app's service serves.
     */
    public DataManSystem(Context context) {
        connector = new MXConnectServiceConnector(context.getApplicationContext(), false);
    }

    public void setLogger(Logger logger) {
        connector.setLogger(logger);
    }

    public void setReaderEventListener(OnReaderEventListener listener) {
        readerEventListener = listener;
    }

    /**
     * Blocks until connected, so call it off the main thread: the service answers on it.
     */
    public void connect() throws Exception {
        connector.connect(DEFAULT_TIMEOUT);
        connected = true;
        new Thread(this::readAnswers, "DataManSystem").start();
    }

    public void disconnect() throws Exception {
        connected = false;
        connector.disconnect();
    }

    public boolean isConnected() {
        return connected;
    }

    public int getTimeout() {
        return DEFAULT_TIMEOUT;
    }

    public void sendCommand(String command) {
        sendCommand(command, null);
    }

    public void sendCommand(String command, OnResponseReceivedListener listener) {
        sendCommand(command, null, DEFAULT_TIMEOUT, false, listener);
    }

    /**
     * The listener, if any, is called on the main thread, with an error when no answer came
     * within timeoutMs.
     */
    public void sendCommand(String command, byte[] data, int timeoutMs, boolean binaryResponse, OnResponseReceivedListener listener) {
        final int id = send(command, data, new Command(binaryResponse, listener));
        Command pending = commands.get(id);
        if (pending != null) {
            pending.timeout = () -> answer(id, new DmccResponse(new MXConnectException("No answer to " + command), null, null));
            mainHandler.postDelayed(pending.timeout, timeoutMs);
        }
    }

    /**
     * Waits for the answer on the calling thread, which must not be the main thread.
     */
    public DmccResponse sendCommandSync(String command, byte[] data, int timeoutMs, boolean binaryResponse) throws InterruptedException {
        Command pending = new Command(binaryResponse, null);
        int id = send(command, data, pending);
        long end = System.currentTimeMillis() + timeoutMs;
        long left;
        synchronized (pending) {
            while (pending.response == null && (left = end - System.currentTimeMillis()) > 0) {
                pending.wait(left);
            }
        }
        // No answer in time: the command fails. Once answered, this does nothing.
        answer(id, new DmccResponse(new MXConnectException("No answer to " + command), null, null));
        return pending.response;
    }

    private int send(String command, byte[] data, Command pending) {
        int id = lastCommandId.incrementAndGet();
        commands.put(id, pending);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        byte[] header = ((data == null ? "C " : "D ") + id + " " + command + "\n").getBytes(StandardCharsets.UTF_8);
        message.write(header, 0, header.length);
        if (data != null) {
            message.write(data, 0, data.length);
        }
        try {
            connector.write(message.toByteArray(), 0, message.size());
        } catch (Exception e) {
            answer(id, new DmccResponse(e, null, null));
        }
        return id;
    }

    /**
     * Completes a command with its first response; later ones for it are dropped.
     */
    private void answer(int id, DmccResponse response) {
        Command pending = commands.remove(id);
        if (pending == null) {
            return;
        }
        if (pending.timeout != null) {
            mainHandler.removeCallbacks(pending.timeout);
        }
        synchronized (pending) {
            pending.response = response;
            pending.notifyAll();
        }
        if (pending.listener != null) {
            mainHandler.post(() -> pending.listener.onResponseReceived(this, response));
        }
    }

    private final byte[] readBuffer = new byte[4096];
    private int readPos;
    private int readEnd;

    /**
     * Reads the reader's messages until the connection ends.
     */
    private void readAnswers() {
        while (true) {
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            int b;
            while ((b = readByte()) != '\n' && b != -1) {
                header.write(b);
            }
            if (b == -1) {
                break;
            }
            String[] words = new String(header.toByteArray(), StandardCharsets.UTF_8).split(" ");
            byte[] body = new byte[Integer.parseInt(words[words.length - 1])];
            for (int i = 0; i < body.length; i++) {
                if ((b = readByte()) == -1) {
                    break;
                }
                body[i] = (byte) b;
            }
            if (b == -1) {
                break;
            }
            String text = new String(body, StandardCharsets.UTF_8);
            OnReaderEventListener listener = readerEventListener;
            if ("R".equals(words[0])) {
                Command pending = commands.get(Integer.parseInt(words[1]));
                boolean failed = !"0".equals(words[2]);
                answer(Integer.parseInt(words[1]), new DmccResponse(
                        failed ? new MXConnectException("Error status " + words[2] + ": " + text) : null,
                        text, pending != null && pending.binaryResponse ? body : null));
            } else if ("S".equals(words[0]) && listener != null) {
                mainHandler.post(() -> listener.onReadResultReceived(this, "1".equals(words[1]), text));
            }
        }
        // A disconnect that was not asked for is the owner's news.
        OnReaderEventListener listener = readerEventListener;
        if (connected) {
            connected = false;
            if (listener != null) {
                mainHandler.post(() -> listener.onDisconnected(this));
            }
        }
    }

    private int readByte() {
        if (readPos == readEnd) {
            readEnd = connector.read(readBuffer, 0, readBuffer.length, 0);
            readPos = 0;
            if (readEnd <= 0) {
                readEnd = 0;
                return -1;
            }
        }
        return readBuffer[readPos++] & 0xff;
    }
}
