/*
 * Checks how DataFormattingScriptChecker treats the script a connected reader holds in
 * FORMAT.SCRIPT. A script marked with a newer version prompts and, on the positive answer, calls
 * the listener. An unmarked older script prompts and is then either rewritten in full or cut down
 * to its code. A script whose code disagrees with its commented XML is rewritten with no prompt.
 * Results are polled on the reader's setting through Host.idleUntil.
 */
package com.solvilio.dataformattinglib.util;

import static com.solvilio.dataformattinglib.Scripts.script;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.solvilio.mxconnect.service.StandInReader;
import com.solvilio.mxkeyboard.Host;
import com.solvilio.mxkeyboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DataFormattingScriptCheckerTest {

    /**
     * The marker that script(...) output carries; the tests swap or drop it so a script looks as
     * if another version wrote it.
     */
    private static final String VERSION_1 = "script-version = \"1\"";

    private Activity activity;
    private StandInReader reader;

    private void checkReaderHolding(String script, DataFormattingScriptChecker.DataFormattingScriptCheckerListener listener) {
        // Cleared first so the dialog that answerPrompt picks up can only come from this check,
        // even on a second call in one test.
        ShadowAlertDialog.reset();
        reader = Host.installCompanion(2).getReader();
        // The settings go in before the checker exists, so its first query already sees formatting
        // on and the given script.
        reader.setSetting("FORMAT.MODE", "1");
        reader.setSetting("FORMAT.SCRIPT", script);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        new DataFormattingScriptChecker(activity).checkOnReader(Host.connectedDevice().getDataManSystem(), listener);
    }

    /**
     * Waits for the checker's prompt and taps one of its buttons.
     */
    private void answerPrompt(int messageId, int which) {
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(messageId), org.robolectric.Shadows.shadowOf(prompt).getMessage().toString());
        prompt.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void newerScriptPromptsForTheAppUpdate() {
        boolean[] updateNeeded = {false};
        checkReaderHolding(script("[code]").replace(VERSION_1, "script-version = \"2\""), () -> updateNeeded[0] = true);
        answerPrompt(R.string.dataformatting_newer_version, DialogInterface.BUTTON_POSITIVE);
        assertTrue(updateNeeded[0]);
    }

    @Test
    public void olderScriptIsFixedOrLeftWithItsCodeAlone() {
        // Removing the marker together with its leading space leaves a "[code]-" script with no
        // version, which the checker takes as older.
        String older = script("[code]-").replace(" " + VERSION_1, "");
        checkReaderHolding(older, null);
        answerPrompt(R.string.dataformatting_script_generated_by_olderversion, DialogInterface.BUTTON_POSITIVE);
        Host.idleUntil(() -> reader.getSetting("FORMAT.SCRIPT").equals(script("[code]-")));

        checkReaderHolding(older, null);
        answerPrompt(R.string.dataformatting_script_generated_by_olderversion, DialogInterface.BUTTON_NEGATIVE);
        // After the negative answer the reader should hold only the script's code: every line
        // starting with "//" is dropped and the rest is trimmed.
        String code = Arrays.stream(older.split("\n")).filter(line -> !line.startsWith("//")).collect(Collectors.joining("\n")).trim();
        Host.idleUntil(() -> reader.getSetting("FORMAT.SCRIPT").equals(code));
    }

    @Test
    public void scriptNotMatchingItsXmlIsRegenerated() {
        // Swapping the quoted "-" for "+" changes the code while its commented XML still says "-",
        // so the two disagree.
        checkReaderHolding(script("[code]-").replace("\"-\"", "\"+\""), null);
        Host.idleUntil(() -> reader.getSetting("FORMAT.SCRIPT").equals(script("[code]-")));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
