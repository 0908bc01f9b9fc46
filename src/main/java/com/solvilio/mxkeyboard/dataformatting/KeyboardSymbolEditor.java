/*
 * Collects text and symbols into a private spannable, marking each symbol with a span over its
 * name. applyFormat then replays that content into the current input connection. On a background
 * thread, parseEditable walks the spans, and each text run and supported symbol is posted to one
 * Handler as commitText or a key down/up pair, so the actions run in content order.
 */
package com.solvilio.mxkeyboard.dataformatting;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.util.Log;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;

/**
 * Simplified symbol editor for injecting symbols into the keyboard input connection.
 */
public class KeyboardSymbolEditor implements SymbolEditor {

    /**
     * Never cleared here, so each applyFormat replays everything appended so far.
     */
    private SpannableStringBuilder builder = new SpannableStringBuilder();
    /**
     * Blank drawable; the spans only mark symbol positions and are never shown.
     */
    private Drawable defaultDrawable = new ColorDrawable();

    @Override
    public void appendText(CharSequence text) {
        builder.append(text);
    }

    @Override
    public void insertSymbol(Symbol symbol, int pos) {
        String str = symbol.getName();
        builder.insert(pos, str);
        builder.setSpan(
                new SymbolImageSpan(
                        defaultDrawable,
                        DynamicDrawableSpan.ALIGN_BOTTOM,
                        symbol),
                pos,
                pos + str.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
    }

    @Override
    public void appendSymbol(Symbol symbol) {
        insertSymbol(symbol, builder.length());
    }

    public void applyFormat(InputMethodService input, String readString) {
        // new Handler() binds to the calling thread's Looper, so applyFormat must run on a thread
        // with a looper; every posted action runs there.
        final Handler handler = new Handler();
        // If the service has been collected, get() returns null and the resulting exception is
        // swallowed by each action's catch.
        final WeakReference<InputMethodService> weakInput = new WeakReference<>(input);
        // The parsed string is only logged; the actual input happens through the posted actions.
        new Thread(() -> Log.d(KeyboardSymbolEditor.class.getSimpleName(), "Formatted Text: " + SpannableUtils.parseEditable(builder, new EditTextSymbolEditor.SymbolParserListener() {
                    @Override
                    public String symbolFound(Symbol symbol) {
                        // Unsupported symbols post nothing; the returned value only reaches the
                        // log.
                        String ret = symbol.getValue();
                        if(symbol.isSupported()) {
                            switch (symbol.getType()) {
                                case Symbol.TYPE_BARCODE:
                                    ret = readString;
                                    handler.post(() -> {
                                        try {
                                            weakInput.get().getCurrentInputConnection().commitText(readString, 1);
                                        } catch (Exception ex) {}
                                    });
                                    break;
                                case Symbol.TYPE_KEYCODE:
                                    ret = "KEY" + symbol.getValue();
                                    try {
                                        // A value such as "66" posts a down and an up event with
                                        // code 66, then this background thread sleeps 350 ms
                                        // before parsing goes on; a non-numeric value is logged
                                        // and sends nothing.
                                        final int code = Integer.parseInt(symbol.getValue());
                                        handler.post(() -> {
                                            try {
                                                weakInput.get().getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                                            } catch (Exception ex) {}
                                        });
                                        handler.post(() -> {
                                            try {
                                                weakInput.get().getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                                            } catch (Exception ex) {}
                                        });
                                        // short pause after posting the key events
                                        Thread.sleep(350);
                                    } catch (NumberFormatException ex) {
                                        Log.d(KeyboardSymbolEditor.class.getSimpleName(), "Invalid symbol keycode " + symbol.getValue());
                                    } catch (InterruptedException ex) {

                                    }
                                    break;
                                default:
                                    // Plain symbols commit their value as text.
                                    final String txt = symbol.getValue();
                                    handler.post(() -> {
                                        try {
                                            weakInput.get().getCurrentInputConnection().commitText(txt, 1);
                                        } catch (Exception ex) {}
                                    });
                            }
                        }
                        return ret;
                    }

                    @Override
                    public void subtext(final String text) {
                       // Also called with empty runs before adjacent symbols, which posts a commit
                       // of "".
                       handler.post(() -> {
                            try {
                                weakInput.get().getCurrentInputConnection().commitText(text, 1);
                            } catch (Exception ex) {}
                        });
                    }
                }
                ))).start();
    }
}
