/*
 * Checks the data formatting script stored on a connected DataMan reader against what this app
 * would generate, then prompts the user or repairs it. checkOnReader stores the reader and
 * listener, creates an EditableSymbolEditor whose Editable becomes shared state, and hands the
 * editor to DataFormattingScriptLoader; the parsed result comes back in onXmlParsed. Depending on
 * how the reader's script version compares with DataFormatGenerator.SCRIPT_VERSION, it asks for an
 * app update, offers a fix, or regenerates and resends the script without asking. Both upload
 * paths send SET FORMAT.SCRIPT asynchronously and report only failures, as a toast.
 */
package com.solvilio.dataformattinglib.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Editable;
import android.widget.Toast;

import com.solvilio.dataformattinglib.R;
import com.solvilio.dataformattinglib.model.DataFormatGenerator;
import com.solvilio.dataformattinglib.model.DataFormatParser;
import com.solvilio.dataformattinglib.model.DataFormattingScriptLoader;
import com.solvilio.dataformattinglib.model.EditableSymbolEditor;
import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.DmccResponse;

public class DataFormattingScriptChecker {

    /**
     * Lets the host react when the reader holds a script newer than this app supports; called only
     * from the update button.
     */
    public interface DataFormattingScriptCheckerListener {
        void onAppUpdateNeeded();
    }

    private Activity context;
    private DataFormattingScriptCheckerListener listener;
    /**
     * Reader from the latest checkOnReader call; both upload paths skip sending when it is null or
     * disconnected.
     */
    private DataManSystem dms;
    /**
     * Editable of the editor handed to the loader; script generation and the conformance check
     * read it, so it is assigned before the loader is started.
     */
    private Editable editable;

    public DataFormattingScriptChecker(Activity context) {
        this.context = context;
    }

    /**
     * Overwrites listener, dms and editable on every call, so a second check on the same instance
     * changes the state that earlier callbacks and dialogs will use.
     */
    public void checkOnReader(DataManSystem dms, DataFormattingScriptCheckerListener listener) {
        DataFormattingScriptLoader scriptLoader = new DataFormattingScriptLoader(this.context, dms);

        EditableSymbolEditor symbolEditor = new EditableSymbolEditor();
        this.listener = listener;
        this.dms = dms;
        this.editable = symbolEditor.getEditable();
        scriptLoader.retrieveJavascriptFromReader(symbolEditor, new DataFormattingScriptLoader.OnScriptReceivedListener() {
            @Override
            public void onXmlParsed(DataFormatParser parser) {
                // Kept so the cancel path of the fix dialog can later read the reader's
                // JavaScript.
                DataFormattingScriptChecker.this.parser = parser;
                // A null or invalid parse result ends the check with no dialog and no upload.
                if (parser != null && parser.isValid()) {
                    // Example with SCRIPT_VERSION 3: reader version 4 prompts for an app update, 0
                    // prompts to fix, 3 regenerates only if the text differs, and 1 or 2
                    // regenerates without asking; the 0 test comes before the lower-version branch
                    // so a zero version gets a dialog instead.
                    if (DataFormatGenerator.SCRIPT_VERSION < parser.getScriptVersion()) {
                        // The script was created by newer version of app
                        showScriptCreatedWithNewerVersionAlert();
                    } else if (parser.getScriptVersion() == 0) {
                        showFixScriptAlert();
                    } else if (DataFormatGenerator.SCRIPT_VERSION == parser.getScriptVersion()) {
                        // Same version: regenerate and upload only when the line-by-line
                        // comparison finds a difference.
                        if (!DataFormattingUtils.isScriptConformsToXML(context, editable, parser)) {
                            fixDataFormattingScript();
                        }
                    } else if (DataFormatGenerator.SCRIPT_VERSION > parser.getScriptVersion()) {
                        fixDataFormattingScript();
                    }
                }
            }

            @Override
            public boolean onScriptReceivedAndCanBeParsed(Throwable e) {
                return true;
            }

            @Override
            public void onJavaScriptNotEnabled() {
                // ignore
            }
        });
    }

    public Editable getEditable() {
        return editable;
    }


    /**
     * Set in onXmlParsed and null until then; deleteDataFormattingXmlFromDevice reads it, which is
     * reached only through the dialog shown after a valid parse.
     */
    private DataFormatParser parser;

    /**
     * Shown for version 0 scripts: Fix generates and uploads a new script, Cancel resends the
     * reader's current JavaScript, trimmed.
     */
    private void showFixScriptAlert() {
        AlertDialog.getCustomDialog(this.context,
                null,
                context.getString(R.string.dataformatting_script_generated_by_olderversion),
                context.getString(R.string.dialog_fix),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fixDataFormattingScript();
                    }
                },
                context.getString(R.string.dialog_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteDataFormattingXmlFromDevice();
                    }
                })
                .show();
    }

    /**
     * Update defers to the listener, which may be null; Cancel only dismisses the dialog.
     */
    private void showScriptCreatedWithNewerVersionAlert() {
        AlertDialog.getCustomDialog(this.context,
                null,
                context.getString(R.string.dataformatting_newer_version),
                context.getString(R.string.dialog_update),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onAppUpdateNeeded();
                        }
                    }
                },
                context.getString(R.string.dialog_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Generates with comments enabled, unlike the conformance check; if generation fails it
     * returns null and the upload is skipped with no message.
     */
    private void fixDataFormattingScript() {
        String generatedScript = DataFormattingUtils.generateScript(this.context, this.editable, true);
        if (generatedScript != null && dms != null && dms.isConnected()) {
            DataFormattingUtils.sendJavascriptToReader(dms, generatedScript,
                    new DataManSystem.OnResponseReceivedListener() {
                        @Override
                        public void onResponseReceived(DataManSystem dataManSystem, DmccResponse response) {
                            // Success is silent; only a response carrying an error produces a
                            // short toast.
                            if (response.getError() != null) {
                                Toast.makeText(context, R.string.dataformatting_script_update_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }

    private void deleteDataFormattingXmlFromDevice() {
        // Uses the script read from the reader rather than a generated one.
        String generatedScript = parser.getJavascript();
        if (generatedScript != null && dms != null && dms.isConnected()) {
            DataFormattingUtils.sendJavascriptToReader(dms, generatedScript.trim(),
                    new DataManSystem.OnResponseReceivedListener() {
                        @Override
                        public void onResponseReceived(DataManSystem dataManSystem, DmccResponse response) {
                            if (response.getError() != null) {
                                Toast.makeText(context, R.string.dataformatting_script_update_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }
}
