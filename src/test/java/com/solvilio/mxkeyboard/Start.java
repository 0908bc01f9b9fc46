/*
 * Runs the app as a device would: with the companion installed it starts the launcher activity and
 * prints its title and shown texts. It then starts the keyboard on a focused field and prints the
 * label of every key. It asserts nothing.
 */
package com.solvilio.mxkeyboard;

import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvilio.mxkeyboard.welcome.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the app run as a device would run it, kept out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Host.installCompanion(2);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        WelcomeActivity setup = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        System.out.println("Screen: " + setup.getTitle());
        printTexts(setup.getWindow().getDecorView());

        ViewGroup inputArea = Host.startKeyboard(Host.focusedField()).getWindow().findViewById(android.R.id.inputArea);
        LatinKeyboardView keyboard = (LatinKeyboardView) inputArea.getChildAt(0);
        StringBuilder keys = new StringBuilder("Keyboard:");
        for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
            // Keys without a label append the text "null".
            keys.append(' ').append(key.label);
        }
        System.out.println(keys);
    }

    /**
     * Walks the view tree depth first and prints only TextViews that are shown; a hidden TextView
     * is skipped.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
