/*
 * Checks the data formatting screen against the companion's reader: editing the script with the
 * symbol palette, the delayed send, saving on leave, and turning formatting on. It also covers a
 * missing reader, a failed bind, and each prompt for scripts that cannot be edited as they are.
 * readerWith seeds the reader before open reaches the screen through the settings entry. The
 * dialog helpers always act on the latest dialog, whichever AlertDialog class shows it. Most
 * outcomes are polled on the reader's settings, or its saved settings, with Host.idleUntil.
 */
package com.solvilio.mxkeyboard.fragment;

import static com.solvilio.dataformattinglib.Scripts.content;
import static com.solvilio.dataformattinglib.Scripts.script;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solvilio.dataformattinglib.model.Symbol;
import com.solvilio.dataformattinglib.model.SymbolManager;
import com.solvilio.mxconnect.service.MXConnectService;
import com.solvilio.mxconnect.service.StandInReader;
import com.solvilio.mxkeyboard.Host;
import com.solvilio.mxkeyboard.ImePreferences;
import com.solvilio.mxkeyboard.ImePreferencesTest;
import com.solvilio.mxkeyboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DataFormattingFragmentTest {

    private ImePreferences activity;

    /**
     * Opens the screen from the settings' Data formatting entry and waits for it to settle.
     */
    private EditText open() {
        // A new activity on each call lets one test open the screen several times, each time
        // against a reader set up just before.
        activity = Robolectric.buildActivity(ImePreferences.class).setup().get();
        ImePreferencesTest.tap((PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content), R.string.key_data_formatting);
        ShadowLooper.idleMainLooper();
        // The hidden progress bar marks the end of loading: the script has been read and any
        // prompt is already up.
        Host.idleUntil(() -> activity.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        return activity.findViewById(R.id.DataFormatEt);
    }

    /**
     * The reader holding the given script with formatting on; a null script can't be read.
     */
    private static StandInReader readerWith(String script) {
        StandInReader reader = Host.installCompanion(2).getReader();
        reader.setSetting("FORMAT.MODE", "1");
        if (script == null) {
            // Removing the key makes reading the script fail, which a script of "" would not.
            reader.settings.remove("FORMAT.SCRIPT");
        } else {
            reader.setSetting("FORMAT.SCRIPT", script);
        }
        return reader;
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void clickDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The screen may show either the framework or the support AlertDialog, and each has its
        // own getButton.
        Button button = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    private boolean screenOpen() {
        // While the screen is open it is the single back stack entry; the count drops to 0 once it
        // closes.
        return activity.getFragmentManager().getBackStackEntryCount() == 1;
    }

    @Test
    public void editsTheReadersScriptAndShowsScans() throws Exception {
        StandInReader reader = readerWith(script("[code]-[crlf]"));
        EditText editor = open();
        assertEquals("[code]-[crlf]", content(editor.getText()));
        assertTrue(editor.isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.disabler).getVisibility());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        ViewGroup palette = activity.findViewById(R.id.symbolsV);
        // The palette has one child per symbol, and each child's tag is its Symbol.
        assertEquals(SymbolManager.getInstance(activity).getSymbols().size(), palette.getChildCount());
        // With the caret at 0, tapping the tab symbol puts "[tab]" at the start.
        editor.setSelection(0);
        for (int i = 0; i < palette.getChildCount(); i++) {
            if ("tab".equals(((Symbol) palette.getChildAt(i).getTag()).getName())) {
                palette.getChildAt(i).performClick();
            }
        }
        // "X" goes at the end and Enter there adds "[crlf]", giving "[tab][code]-[crlf]X[crlf]".
        editor.append("X");
        editor.setSelection(editor.length());
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("[tab][code]-[crlf]X[crlf]", content(editor.getText()));

        // After 500 ms the reader still holds the old script, so the send is delayed; after 100 ms
        // more it goes out, and the poll waits for it.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("[code]-[crlf]", content(reader.getSetting("FORMAT.SCRIPT")));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Host.idleUntil(() -> !reader.getSetting("FORMAT.SCRIPT").equals(script("[code]-[crlf]")));
        assertEquals(script("[tab][code]-[crlf]X[crlf]"), reader.getSetting("FORMAT.SCRIPT"));

        reader.scan("4711");
        TextView result = activity.findViewById(R.id.resultText);
        Host.idleUntil(() -> result.getText().toString().equals("4711"));

        // Leaving before the delayed send still sends the last edit, and saves it.
        editor.append("Y");
        activity.getFragmentManager().popBackStackImmediate();
        Host.idleUntil(() -> reader.savedSettings.containsKey("FORMAT.SCRIPT"));
        // Saved settings hold raw bytes, decoded here as UTF-8; the "Y" shows the edit made just
        // before leaving was included.
        assertEquals(script("[tab][code]-[crlf]X[crlf]Y"), new String(reader.savedSettings.get("FORMAT.SCRIPT"), "UTF-8"));
    }

    @Test
    public void turnsFormattingOnAndLeavesTheCodeSymbolSaved() throws Exception {
        // With no FORMAT.MODE on the reader, the screen asks to turn formatting on.
        StandInReader reader = Host.installCompanion(2).getReader();
        EditText editor = open();
        assertEquals(activity.getString(R.string.dataformatting_enable_formatting), dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Host.idleUntil(() -> "1".equals(reader.getSetting("FORMAT.MODE")));
        assertEquals("", editor.getText().toString());

        activity.getFragmentManager().popBackStackImmediate();
        Host.idleUntil(() -> reader.savedSettings.containsKey("FORMAT.SCRIPT"));
        // The editor stayed empty, yet the saved script still holds the code symbol.
        assertEquals("[code]", content(new String(reader.savedSettings.get("FORMAT.SCRIPT"), "UTF-8")));
        assertEquals("1", new String(reader.savedSettings.get("FORMAT.MODE"), "UTF-8"));
    }

    @Test
    public void readerNotAvailableDisablesTheEditorAndLeaves() {
        // No companion is installed here, so there is no reader to reach.
        EditText editor = open();
        assertFalse(editor.isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.disabler).getVisibility());
        assertEquals(activity.getString(R.string.reader_not_available), dialogMessage());
        // The dialog cannot be cancelled, so only its button leaves, and that closes the screen.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(screenOpen());
    }

    @Test
    public void connectThatFailsShowsTheReaderNotAvailable() {
        Host.installCompanion(2);
        // A bind that throws ends at the same "reader not available" prompt.
        shadowOf(RuntimeEnvironment.getApplication()).setThrowInBindService(new SecurityException("refused"));
        open();
        assertEquals(activity.getString(R.string.reader_not_available), dialogMessage());
    }

    @Test
    public void scriptsNotToEditAsTheyAreAskTheUser() throws Exception {
        // The code says "+" while its XML says "-"; the positive answer rewrites the script from
        // the XML and loads it into the editor.
        String changedElsewhere = script("[code]-").replace("\"-\"", "\"+\"");
        StandInReader reader = readerWith(changedElsewhere);
        EditText editor = open();
        assertEquals(activity.getString(R.string.dataformatting_script_modified_externally), dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Host.idleUntil(() -> reader.getSetting("FORMAT.SCRIPT").equals(script("[code]-")));
        assertEquals("[code]-", content(editor.getText()));

        // The same script marked version 2 asks for an app update; the positive answer opens the
        // store page of the keyboard and closes the screen.
        readerWith(changedElsewhere.replace("script-version = \"1\"", "script-version = \"2\""));
        open();
        assertEquals(activity.getString(R.string.dataformatting_newer_version), dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.solvilio.mxkeyboard", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(screenOpen());

        // "<beep/>" is not a known symbol; after the positive answer the editor and the reader
        // keep only "[code]".
        StandInReader unknown = readerWith(script("[code]").replace("<code/>", "<beep/>"));
        editor = open();
        assertEquals(activity.getString(R.string.dataformatting_script_invalid_xml), dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[code]", content(editor.getText()));
        Host.idleUntil(() -> unknown.getSetting("FORMAT.SCRIPT").equals(script("[code]")));

        // Plain JavaScript with no formatting lines prompts that a script is already there; the
        // negative answer closes the screen.
        readerWith("function onResult(decodeResults, readerProperties, output) {}\n");
        open();
        assertEquals(activity.getString(R.string.dataformatting_script_alreadyavailable), dialogMessage());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(screenOpen());

        // A script that cannot be read prompts that obtaining it failed, and the positive answer
        // closes the screen.
        readerWith(null);
        open();
        assertEquals(activity.getString(R.string.dataformatting_script_obtain_failed), dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(screenOpen());
    }
}
