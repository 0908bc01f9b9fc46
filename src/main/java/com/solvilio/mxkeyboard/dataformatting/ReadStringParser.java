/*
 * Types a scanned string into the current input connection, optionally turning line feeds and tabs
 * into Enter and Tab key presses. parse splits the string at those characters, commits each
 * preceding run as text, then posts a key down/up pair. Every action goes through one main-looper
 * Handler, so it runs on the main thread in posting order. The setters must be called before parse
 * to take effect.
 */
package com.solvilio.mxkeyboard.dataformatting;

import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

public class ReadStringParser {

    private boolean treatEnter = false;
    private boolean treatTab = false;

    private Handler handler;
    private InputMethodService input;

    public ReadStringParser(InputMethodService input) {
        this.input = input;
        // Posting works from any thread, but sendKey sleeps the calling thread 350 ms per key, and
        // on the main thread the posts run only after parse returns.
        handler = new Handler(Looper.getMainLooper());
    }

    public void parse(String readString) {
        StringBuilder buffer = new StringBuilder();
        StringBuilder builder = new StringBuilder(readString);
        for(int i = 0; i < builder.length(); ++i) {
            char chr = builder.charAt(i);
            // A '\r' just before the '\n' is dropped, so "a\r\nb" gives text "a", Enter, text "b";
            // with treatEnter off, both characters stay in the text.
            if(chr == '\n' && treatEnter) {
                if(buffer.length() > 0
                        && buffer.charAt(buffer.length() - 1) == '\r') {
                    buffer.deleteCharAt(buffer.length() - 1);
                }
                // Sent even when empty, so two line feeds in a row commit "" between the two
                // Enters.
                sendText(buffer.toString());
                sendKey(KeyEvent.KEYCODE_ENTER);
                buffer.setLength(0);
            } else if(chr == '\t' && treatTab)  {
                sendText(buffer.toString());
                sendKey(KeyEvent.KEYCODE_TAB);
                buffer.setLength(0);
            } else {
                buffer.append(chr);
            }
        }

        // Commits the trailing run; an empty one is skipped.
        if(buffer.length() > 0) {
            sendText(buffer.toString());
        }
    }

    public void setTreatEnter(boolean treatEnter) {
        this.treatEnter = treatEnter;
    }

    public void setTreatTab(boolean treatTab) {
        this.treatTab = treatTab;
    }

    private void sendText(String text) {
        handler.post(() -> {
            try {
                // Failures such as a missing input connection are swallowed, and the text is lost.
                input.getCurrentInputConnection().commitText(text, 1);
            } catch (Exception ex) {}
        });
    }

    private void sendKey(int code) {
        handler.post(() -> {
            try {
                input.getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            } catch (Exception ex) {}
        });
        handler.post(() -> {
            try {
                input.getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            } catch (Exception ex) {}
        });
        // short pause after posting the key events
        try {
            Thread.sleep(350);
        } catch (Exception ex) {
        }
    }

}
