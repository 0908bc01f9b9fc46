/*
 * An input method that types its on-screen keys into the focused field, and also types each good
 * scan from the MX Connect reader. onCreate sets up the parser and the ReaderDevice, starts
 * watching for MX Connect installs and connects if the app is present. A later install calls
 * onAvailabilityChanged, which tries to connect again. Good reads are queued on a single-thread
 * executor, so each scan is fully typed before the next starts. Shift lasts for one letter unless
 * caps lock set it.
 */
package com.solvilio.mxkeyboard;

import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodSubtype;

import com.solvilio.dataman.sdk.ConnectionState;
import com.solvilio.mobile.barcode.sdk.ReadResults;
import com.solvilio.mobile.barcode.sdk.ReaderDevice;
import com.solvilio.mxkeyboard.dataformatting.ReadStringParser;
import com.solvilio.usb.CatLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The keyboard: types its keys, and each good read of the reader that MX Connect serves, into the
 * focused field.
 */
public class MXKeyboardService extends InputMethodService implements KeyboardView.OnKeyboardActionListener, ReaderDevice.ReaderDeviceListener {

    private static final String TAG = "MXKeyboard";

    private LatinKeyboardView keyboardView;
    private LatinKeyboard keyboard;
    private boolean capsLock;

    private ReaderDevice device;
    private ReadStringParser readStringParser;
    /**
     * The parser pauses after each key it sends, so scans are typed off the main thread, one
     * after the other.
     */
    private final ExecutorService typist = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        super.onCreate();
        readStringParser = new ReadStringParser(this);
        readStringParser.setTreatEnter(true);
        readStringParser.setTreatTab(true);

        device = ReaderDevice.getMXDevice(this);
        device.getDataManSystem().setLogger(new CatLogger(TAG, true));
        device.setReaderDeviceListener(this);
        device.startAvailabilityListening();
        // Connects at start when MX Connect is present; if it is installed later,
        // onAvailabilityChanged connects then.
        connectIfAvailable();
    }

    @Override
    public void onDestroy() {
        // The listener is cleared first, so the disconnect below reports no state change to a
        // service being destroyed.
        device.setReaderDeviceListener(null);
        device.disconnect();
        device.stopAvailabilityListening();
        // Scans already queued still finish, but no new ones are accepted.
        typist.shutdown();
        super.onDestroy();
    }

    @Override
    public View onCreateInputView() {
        // The keyboard is rebuilt on each call, so any shift state from an earlier view is lost.
        keyboardView = (LatinKeyboardView) getLayoutInflater().inflate(R.layout.input, null);
        keyboard = new LatinKeyboard(this, R.xml.qwerty);
        keyboardView.setKeyboard(keyboard);
        keyboardView.setOnKeyboardActionListener(this);
        return keyboardView;
    }

    @Override
    protected void onCurrentInputMethodSubtypeChanged(InputMethodSubtype subtype) {
        // A subtype change can arrive before onCreateInputView has made the view.
        if (keyboardView != null) {
            keyboardView.setSubtypeOnSpaceKey(subtype);
        }
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        switch (primaryCode) {
            case Keyboard.KEYCODE_DELETE:
                sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
                break;
            case Keyboard.KEYCODE_SHIFT:
                // Shift toggles and cancels caps lock. Example: shift then "a" types "A" and
                // unshifts, while caps lock then "a", "b" types "AB" and stays shifted.
                capsLock = false;
                setShifted(!keyboard.isShifted());
                break;
            case LatinKeyboardView.KEYCODE_CAPSLOCK:
                capsLock = true;
                setShifted(true);
                break;
            case LatinKeyboardView.KEYCODE_OPTIONS:
                startActivity(new Intent(this, ImePreferences.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            default:
                char character = (char) primaryCode;
                // A non-letter, such as a digit, is sent as is and leaves shift on for the next
                // letter.
                if (keyboard.isShifted() && Character.isLetter(character)) {
                    character = Character.toUpperCase(character);
                    if (!capsLock) {
                        setShifted(false);
                    }
                }
                sendKeyChar(character);
        }
    }

    private void setShifted(boolean shifted) {
        keyboard.setShifted(shifted);
        // Key labels are cached, so they are redrawn to show the new case.
        keyboardView.invalidateAllKeys();
    }

    @Override
    public void onText(CharSequence text) {
        getCurrentInputConnection().commitText(text, 1);
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }

    private void connectIfAvailable() {
        if (device.getAvailability() == ReaderDevice.Availability.AVAILABLE
                && device.getConnectionState() == ConnectionState.Disconnected) {
            device.connect(null);
        }
    }

    @Override
    public void onAvailabilityChanged(ReaderDevice readerDevice) {
        connectIfAvailable();
    }

    @Override
    public void onConnectionStateChanged(ReaderDevice readerDevice) {
    }

    @Override
    public void onReadResultReceived(ReaderDevice readerDevice, ReadResults results) {
        for (int i = 0; i < results.getCount(); i++) {
            // Reads that are not good are skipped and type nothing.
            if (results.getResultAt(i).isGoodRead()) {
                String readString = results.getResultAt(i).getReadString();
                // Parsing runs on the typist thread because the parser pauses between keys and
                // would otherwise hold up the main thread.
                typist.execute(() -> readStringParser.parse(readString));
            }
        }
    }
}
