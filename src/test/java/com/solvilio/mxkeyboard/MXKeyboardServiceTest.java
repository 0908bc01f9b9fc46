/*
 * Runs the keyboard service on a focused field. Keys are typed with shift and caps lock, and the
 * options key opens the settings. Installing the companion and announcing it makes the keyboard
 * connect, after which a scan is typed into the field. A read with no field focused must be
 * dropped without an exception.
 */
package com.solvilio.mxkeyboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;

import com.solvilio.mxconnect.service.MXConnectService;
import com.solvilio.mxkeyboard.dataformatting.ReadStringParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MXKeyboardServiceTest {

    /**
     * Each code goes to onKey as its only code, and the looper is idled after each one so the text
     * is in the field before the next key.
     */
    private static void press(MXKeyboardService keyboard, int... codes) {
        for (int code : codes) {
            keyboard.onKey(code, new int[] {code});
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void typesKeysAndOpensTheSettings() {
        EditText field = Host.focusedField();
        MXKeyboardService keyboard = Host.startKeyboard(field);
        ViewGroup inputArea = keyboard.getWindow().findViewById(android.R.id.inputArea);
        LatinKeyboardView view = (LatinKeyboardView) inputArea.getChildAt(0);
        Keyboard.Key shift = null;
        // The shift key is looked up in the layout so it can be long-pressed.
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            if (key.codes[0] == Keyboard.KEYCODE_SHIFT) {
                shift = key;
            }
        }

        // Traced: shift then 'a' gives "A" and 'b' stays "b"; the long press locks caps, giving
        // "CD"; shift ends the lock for "e"; 'x' is deleted again, which leaves "AbCDe \nf".
        press(keyboard, Keyboard.KEYCODE_SHIFT, 'a', 'b');
        view.onLongPress(shift);
        press(keyboard, 'c', 'd', Keyboard.KEYCODE_SHIFT, 'e', ' ', 'x', Keyboard.KEYCODE_DELETE, '\n', 'f');
        assertEquals("AbCDe \nf", field.getText().toString());

        press(keyboard, LatinKeyboardView.KEYCODE_OPTIONS);
        // The options key starts ImePreferences.
        assertEquals(ImePreferences.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectsOnceTheCompanionIsInstalledAndTypesEachGoodRead() {
        EditText field = Host.focusedField();
        Host.startKeyboard(field);
        MXConnectService companion = Host.installCompanion(2);
        // Announces the companion's package after the keyboard is already running, the moment at
        // which it should connect.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + Host.COMPANION_SERVICE.getPackageName())));
        // The connector logs through the keyboard's CatLogger once it reads from the reader.
        Host.idleUntil(() -> ShadowLog.getLogsForTag("MXKeyboard").stream().anyMatch(log -> log.msg.contains("readImpl")));

        companion.getReader().scan("AB\r\nCD");
        // The "\r\n" in the scan shows up in the field as "\n".
        Host.idleUntil(() -> field.getText().toString().equals("AB\nCD"));
    }

    @Test
    public void aReadWithNoFieldFocusedIsDropped() {
        MXKeyboardService keyboard = Robolectric.buildService(MXKeyboardService.class).create().get();
        // No field and no started input: the test only needs parse and the queued work to finish
        // without throwing.
        new ReadStringParser(keyboard).parse("AB");
        ShadowLooper.idleMainLooper();
    }
}
