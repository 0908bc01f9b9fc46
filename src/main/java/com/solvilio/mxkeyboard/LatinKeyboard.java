/*
 * An android.inputmethodservice.Keyboard built from an XML layout resource, with nothing added.
 */
package com.solvilio.mxkeyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;

public class LatinKeyboard extends Keyboard {

    public LatinKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }
}
