/*
 * Robolectric tests of WelcomeActivity's setup flow. They build the activity under different
 * companion and keyboard states and check what it shows and starts. The states are the companion
 * version passed to Host.installCompanion, the enabled input-method list and the default
 * input-method secure setting. ShadowPicker stands in for the InputMethodManager shadow so a
 * picker request is observable. Its flag is static, so it carries over between tests unless reset.
 */
package com.solvilio.mxkeyboard.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.solvilio.mxkeyboard.Host;
import com.solvilio.mxkeyboard.ImePreferences;
import com.solvilio.mxkeyboard.MXKeyboardService;
import com.solvilio.mxkeyboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WelcomeActivityTest.ShadowPicker.class)
public class WelcomeActivityTest {

    /**
     * Records that the system's input-method picker was asked for.
     */
    @Implements(InputMethodManager.class)
    public static class ShadowPicker extends ShadowInputMethodManager {
        /**
         * Static, so it keeps its value across activities and tests; only the steps test resets it
         * before use.
         */
        static boolean shown;

        @Implementation
        protected void showInputMethodPicker() {
            shown = true;
        }
    }

    /**
     * Every helper and test shares this application context, so the secure setting and
     * input-method list it changes are what the activity reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private void enableKeyboard() {
        // Names this package and MXKeyboardService, so the activity finds its own keyboard in the
        // enabled list.
        InputMethodInfo keyboard = new InputMethodInfo(context.getPackageName(), MXKeyboardService.class.getName(), "MX Keyboard", null);
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Replaces the whole enabled list with this one entry.
        shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(keyboard));
    }

    private void selectKeyboard() {
        // Writes the package plus the short class-name form that the activity must recognise as
        // its own keyboard being the default.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                context.getPackageName() + "/.MXKeyboardService");
    }

    /**
     * Returns the resource id the step's drawable was inflated from, so tests compare against
     * R.drawable ids rather than drawable objects.
     */
    private static int imageOf(WelcomeActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Clicks the image's parent, which is where the step's click handling is expected to sit.
     */
    private static void tapStep(WelcomeActivity activity, int imageId) {
        ((View) activity.findViewById(imageId).getParent()).performClick();
    }

    @Test
    public void missingCompanionOffersItsStorePageAndKeepsTheSetup() {
        // The keyboard is both enabled and selected here, so the companion dialog alone must stop
        // the activity from completing setup.
        enableKeyboard();
        selectKeyboard();
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.mxconnect_missing_title), shadowOf(alert).getTitle());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button click so the started intent is recorded.
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=com.solvilio.mxconnect", shadowOf(activity).getNextStartedActivity().getDataString());
        // getNextStartedActivity consumes each intent, so null here proves the store page was the
        // only start and ImePreferences was not opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void outdatedCompanionAsksForItsUpdate() {
        // With 1 the update dialog appears; with 2, as below, no dialog appears at all.
        Host.installCompanion(1);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.mxconnect_update_title), shadowOf(alert).getTitle());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=com.solvilio.mxconnect", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void stepsOpenTheInputSettingsThenThePicker() {
        // Reset because an earlier test in the same run may have left the static flag set.
        ShadowPicker.shown = false;
        Host.installCompanion(2);
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity activity = controller.get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(R.drawable.setup_active_button, imageOf(activity, R.id.enable_keyboard_image));
        assertEquals(R.drawable.setup_disable_button, imageOf(activity, R.id.select_keyboard_image));

        tapStep(activity, R.id.select_keyboard_image);
        // The select step is still disabled, so tapping it must not open the picker.
        assertFalse(ShadowPicker.shown);
        tapStep(activity, R.id.enable_keyboard_image);
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        enableKeyboard();
        // The step images only change after this pause and resume, so the activity must re-check
        // the enabled list when it resumes.
        controller.pause().resume();
        assertEquals(R.drawable.setup_success_button, imageOf(activity, R.id.enable_keyboard_image));
        assertEquals(R.drawable.setup_active_button, imageOf(activity, R.id.select_keyboard_image));
        tapStep(activity, R.id.enable_keyboard_image);
        // Once the enable step shows success, tapping it again starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        tapStep(activity, R.id.select_keyboard_image);
        assertTrue(ShadowPicker.shown);
    }

    @Test
    public void selectedKeyboardOpensTheSettingsAndCloses() {
        Host.installCompanion(2);
        enableKeyboard();
        WelcomeActivity waiting = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Enabled but not selected, so the activity waits without starting anything.
        assertNull(shadowOf(waiting).getNextStartedActivity());

        selectKeyboard();
        context.sendBroadcast(new Intent(Intent.ACTION_INPUT_METHOD_CHANGED));
        // Lets the activity's receiver handle the broadcast before the started intent is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(ImePreferences.class.getName(), shadowOf(waiting).getNextStartedActivity().getComponent().getClassName());
        assertTrue(waiting.isFinishing());

        // A fresh activity built with the keyboard already selected goes straight to
        // ImePreferences and finishes during setup.
        WelcomeActivity selected = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(ImePreferences.class.getName(), shadowOf(selected).getNextStartedActivity().getComponent().getClassName());
        assertTrue(selected.isFinishing());
    }
}
