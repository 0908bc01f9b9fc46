package com.solvilio.usb;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solvilio.dataman.sdk.Logger;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Logger for the DataMan library. Each message goes to logcat under one tag and, if a Handler was
 * given, is also posted to that Handler.
 */
public class CatLogger implements Logger {

	/**
	 * Static, so session ids are unique across every CatLogger in the process. The first id
	 * returned is 1.
	 */
	private static AtomicInteger mSessionId = new AtomicInteger(0);
	private Handler mHandler;
	private String mTag;
    private boolean mEnabled;

    /**
	 * This class is just a simple example of a logging implementation which is used by the library to log
	 * various events.
	 * 
	 * @param logTag A simple tag which the library marks all its log messages with.
	 * @param enabled A flag defining whether log messages are logged or not.
	 */
	public CatLogger(String logTag, boolean enabled) {

        this(logTag, null, enabled);
    }

    /**
     * This class is just a simple example of a logging implementation which is used by the library to log
     * various events.
     *
     * @param logTag A simple tag which the library marks all its log messages with.
     * @param handler Optional handler that also receives the log messages.
     * @param enabled A flag defining whether log messages are logged or not.
     */
    public CatLogger(String logTag, Handler handler, boolean enabled) {

	    mTag = logTag;
        mEnabled = enabled;
        mHandler = handler;
	}

    @Override
	public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
	 * Returns a unique identifier for a new session. This can be used, for example, to mark all communication in
	 * the session with this identifier.
	 * 
	 * @return Unique identifier.
	 */
	@Override
	public int getNextUniqueSessionId() {

		return mSessionId.incrementAndGet();
	}
	
	/**
	 * This method is called by the library to log a message.
	 * 
	 * @param category The category to mark the message with.
	 * @param message The message to log.
	 */
	@Override
	public void log(String category, String message) {

	    if (!mEnabled) {
	        return;
        }

        if (mHandler != null) {
            // Sent with what = 1 and the formatted text in obj. It is delivered on the Handler's
            // own thread.
            Message msg = mHandler.obtainMessage(1);
            msg.obj = "[" + category + "] " + message;
            msg.sendToTarget();
        }

        Log.i(mTag, "[" + category + "] " + message);
	}

	/**
	 * This method is called by the library to log exception details.
	 * 
	 * @param category The category to mark the message with.
	 * @param message The message to log.
	 * @param exception Exception details.
	 */
	@Override
	public void log(String category, String message, Exception exception) {

        if (!mEnabled) {
            return;
        }

        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(1);
            // The Handler receives only the exception's toString(), while logcat also gets the
            // stack trace.
            msg.obj = "[" + category + "] " + message + " EXC: " + exception;
            msg.sendToTarget();
        }

        Log.i(mTag, "[" + category + "] " + message, exception);
	}	
	
	/**
	 * This method is called by the library to log traffic.
	 * 
	 * @param sessionId Session identifier which corresponds to the identifier returned by
	 * the method getNextUniqueSessionId.
	 * @param isRead True if the bytes were read, false if they were written.
	 * @param buffer The log traffic buffer.
	 * @param offset Traffic buffer offset.
	 * @param count The number of bytes logged.
	 */
	@Override
	public void logTraffic(int sessionId, boolean isRead, byte[] buffer, int offset, int count) {

        // Traffic is logged only to logcat, never to the Handler.
        if (!mEnabled) {
            return;
        }
	    
	    Log.i(mTag, "--------------------------------------------------------------");

	    Log.i(mTag, count + " bytes were " + (isRead ? "read" : "written") + ":\r\n");
	    try
	    {
	        // Copies buffer[offset, offset + count); for example, offset 4 and count 3 give bytes
	        // 4 to 6. If the range runs past the end, copyOfRange pads with zero bytes. A negative
	        // count or an offset outside the array throws, and the empty catch drops it so logging
	        // never fails the caller.
	        byte[] bytesArrayRead  = Arrays.copyOfRange(buffer, offset, offset + count);
	        // Bytes that are not ASCII decode as replacement characters.
	        Log.i(mTag, new String(bytesArrayRead, "US-ASCII"));
	    }
	    catch (Exception e)
	    {
	    
	    }
	}
}
