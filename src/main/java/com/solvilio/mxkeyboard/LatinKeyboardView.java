/*
 * Keyboard view whose long press on shift sends the caps-lock code to the action listener, while
 * other long presses keep the default behaviour. setSubtypeOnSpaceKey redraws every key.
 */
package com.solvilio.mxkeyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodSubtype;

public class LatinKeyboardView extends KeyboardView {

    /**
     * These negative custom codes stay clear of Keyboard's predefined negative key codes, such as
     * KEYCODE_SHIFT.
     */
    static final int KEYCODE_OPTIONS = -100;
    static final int KEYCODE_CAPSLOCK = -101;

    public LatinKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public LatinKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean onLongPress(Keyboard.Key key) {
    	// A long press on shift reports caps lock instead of the default long-press handling.
    	if (key.codes[0] == Keyboard.KEYCODE_SHIFT) { // Caps lock on long press
    		getOnKeyboardActionListener().onKey(KEYCODE_CAPSLOCK, null);
			// Returning true marks the long press as consumed.
			return true;
    	}
    	else {
    		return super.onLongPress(key);
    	}
    }
    
    void setSubtypeOnSpaceKey(final InputMethodSubtype subtype) {
        // The subtype is not read here; the whole keyboard is invalidated and redrawn.
        invalidateAllKeys();
    }
}
