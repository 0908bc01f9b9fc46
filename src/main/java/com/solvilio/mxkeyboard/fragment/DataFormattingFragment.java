/*
 * Edits a reader's data-formatting script as a row of symbol images in an EditText, and keeps the
 * connected reader's script in step with it. onStart registers this fragment as the reader
 * listener and then either connects or disables the editor. Once connected, the current script is
 * read back through a DataFormattingScriptLoader, and the parse result picks one of several
 * dialogs. Every edit queues sendScriptRunnable on sendScriptHandler after a short delay; onStop
 * flushes any queued send, saves the reader configuration and disconnects, while scanned results
 * are shown in resultText.
 */
package com.solvilio.mxkeyboard.fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvilio.dataformattinglib.model.DataFormatGenerator;
import com.solvilio.dataformattinglib.model.DataFormatParser;
import com.solvilio.dataformattinglib.model.DataFormattingScriptLoader;
import com.solvilio.dataformattinglib.model.EditTextSymbolEditor;
import com.solvilio.dataformattinglib.model.Symbol;
import com.solvilio.dataformattinglib.model.SymbolManager;
import com.solvilio.dataformattinglib.util.DataFormattingUtils;
import com.solvilio.dataman.sdk.ConnectionState;
import com.solvilio.mobile.barcode.sdk.ReadResults;
import com.solvilio.mobile.barcode.sdk.ReaderDevice;
import com.solvilio.mxkeyboard.R;
import com.solvilio.mxkeyboard.util.AlertDialog;
import com.solvilio.mxkeyboard.util.CommonUtils;
import com.google.android.flexbox.FlexboxLayout;

public class DataFormattingFragment extends Fragment implements TextView.OnEditorActionListener, ReaderDevice.ReaderDeviceListener {

    public static final String TAG = "DataFormattingFragment";
    /**
     * Delay in milliseconds between the last edit and sending the script.
     */
    private static final long SCRIPT_UPDATE_DELAY = 600;

    /**
     * Created in onCreate, so queued sends run on the thread that created the fragment.
     */
    private Handler sendScriptHandler;

    /**
     * Obtained in onCreate; onStart and onStop attach and detach this fragment as its listener.
     * SendScriptRunnable reads this field and dataFormatEditText directly, so neither can be
     * private.
     */
    ReaderDevice device;
    EditText dataFormatEditText;
    private TextView resultText;
    private FlexboxLayout symbolsView;
    private ProgressBar progressBar;
    private EditTextSymbolEditor editTextSymbolEditor;
    private View disabler;

    /**
     * When true, the next tap on the editor or on a symbol image shows the unsupported-symbol
     * warning and resets this flag, and a symbol tap then inserts nothing.
     */
    private boolean xmlHasUnsupportedSymbol = false;
    /**
     * True from the start of retrieveJavascriptFromDevice until the loader reports that formatting
     * is off or that the XML was parsed. While it is true, text changes cancel any queued send
     * instead of scheduling one.
     */
    private boolean scriptLoading = false;
    /**
     * Kept so onStop can cancel a retrieval still in progress.
     */
    private DataFormattingScriptLoader loader;

    public static DataFormattingFragment newInstance() {
        return new DataFormattingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendScriptHandler = new Handler();

        // Only the device is obtained here; connecting waits for onStart.
        device = ReaderDevice.getMXDevice(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dataformatting_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        dataFormatEditText = view.findViewById(R.id.DataFormatEt);
        resultText = view.findViewById(R.id.resultText);
        symbolsView = view.findViewById(R.id.symbolsV);
        progressBar = view.findViewById(R.id.progressbar);
        // The symbol editor wraps this EditText and does all inserting, appending and clearing of
        // symbols; it is also handed to the loader in retrieveJavascriptFromDevice.
        editTextSymbolEditor = new EditTextSymbolEditor(dataFormatEditText);
        disabler = view.findViewById(R.id.disabler);

        dataFormatEditText.setOnEditorActionListener(this);
        dataFormatEditText.addTextChangedListener(editTextWatcher);
        dataFormatEditText.setOnClickListener(editTextClickListener);

        // The palette is built only if the symbol list has already loaded; otherwise it stays
        // empty for this view.
        if (SymbolManager.getInstance(getActivity()).isSymbolsLoaded()) {
            buildSymbolsView();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is set before availability listening starts and before the check below, so
        // availability and connection callbacks reach this fragment.
        device.setReaderDeviceListener(this);
        device.startAvailabilityListening();
        // An unavailable reader disables the editor and, when the fragment is visible, shows a
        // dialog that closes this screen.
        if (device.getAvailability() == ReaderDevice.Availability.AVAILABLE) {
            connectToReader();
        } else {
            onDeviceNotAvailable();
        }
    }

    @Override
    public void onStop() {
        // The keyboard is hidden only when the view exists, since its window token is needed.
        if (getView() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        }
        if (loader != null) {
            loader.cancel();
        }
        // An empty editor is not left behind. The code symbol is inserted and sent at once. The
        // delayed send that the text watcher queued for the insert is then removed, so it is not
        // sent a second time. A send still queued for an earlier edit goes out at once as well;
        // the handler holds nothing but that send.
        if (dataFormatEditText.length() == 0) {
            editTextSymbolEditor.insertSymbol(SymbolManager.getInstance(getActivity()).findSymbol("code"), 0);
            sendScriptRunnable.run();
            sendScriptHandler.removeCallbacks(sendScriptRunnable);
        } else if (sendScriptHandler.hasMessages(0)) {
            sendScriptRunnable.run();
            sendScriptHandler.removeCallbacks(sendScriptRunnable);
        }
        // The configuration is saved only while connected, after the flush above has issued any
        // pending send.
        if (device.getConnectionState() == ConnectionState.Connected) {
            device.getDataManSystem().sendCommand("CONFIG.SAVE");
        }
        // The listener is cleared before disconnecting, so the resulting state change is not
        // routed to onConnectionStateChanged here.
        device.setReaderDeviceListener(null);
        device.disconnect();
        device.stopAvailabilityListening();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Dialog, which shown if script was not enabled on connected device.
     */
    private void showFormatModeAlert() {
        // Yes enables formatting on the reader and leaves this screen open; No pops the back
        // stack.
        AlertDialog.getCustomDialog(getActivity(), null, getString(R.string.dataformatting_enable_formatting)
                , getString(R.string.dialog_yes), (dialog, which) -> {
                    DataFormattingUtils.enableDataFormatting(device.getDataManSystem());
                }, getString(R.string.dialog_no), (dialog, which) -> {
                    if (getFragmentManager() != null) {
                        getFragmentManager().popBackStack();
                    }
                }).show();
    }

    /**
     * Dialog, which shown if script was obtained but not consistent with last state of symbols in script editor.
     */
    private void showInconsistentScriptAlert() {
        // Fix resends the script built from the editor's current symbols. Clear resets the editor
        // to the code symbol alone and sends that. Cancel leaves the screen.
        AlertDialog.getCustomDialog(getActivity(), null,
                getString(R.string.dataformatting_script_modified_externally),
                getString(R.string.dialog_fix), (dialog, which) -> {
                    sendScriptHandler.post(sendScriptRunnable);
                },
                getString(R.string.dialog_clear), (dialog, which) -> {
                    editTextSymbolEditor.clear();
                    editTextSymbolEditor.appendSymbol(SymbolManager.getInstance(getActivity()).findSymbol("code"));
                    sendScriptHandler.post(sendScriptRunnable);
                },
                getString(R.string.dialog_cancel), (dialog, which) -> {
                    if (getFragmentManager() != null) {
                        getFragmentManager().popBackStack();
                    }
                }).show();
    }

    /**
     * Dialog, which shown if script was obtained and we(app) not support newer version, gives option
     * for updating our application.
     */
    private void showScriptCreatedWithNewerVersion() {
        // Both buttons close this screen; Update calls CommonUtils.updateKeyboard first.
        AlertDialog.getCustomDialog(getActivity(), null, getString(R.string.dataformatting_newer_version),
                getString(R.string.dialog_update), (dialog, which) -> {
                    CommonUtils.updateKeyboard(getActivity());
                    if (getFragmentManager() != null) {
                        getFragmentManager().popBackStack();
                    }
                }, getString(R.string.dialog_cancel), (dialog, which) -> {
                    if (getFragmentManager() != null) {
                        getFragmentManager().popBackStack();
                    }
                }).show();
    }

    /**
     * Dialog, which shown if script was obtained but our application can not parse it, it's definitely
     * "valid" javascript, may created by developer.
     */
    private void showScriptAlreadyExists() {
        // Continue keeps the screen open, and later edits are sent to the reader as usual; Cancel
        // leaves.
        AlertDialog.getCustomDialog(getActivity(), null, getString(R.string.dataformatting_script_alreadyavailable),
                getString(R.string.dialog_continue), (dialog, which) -> {
                }, getString(R.string.dialog_cancel), (dialog, which) -> {
                    if (getFragmentManager() != null) {
                        getFragmentManager().popBackStack();
                    }
                }).show();
    }

    /**
     * Dialog, which shown when read of script from device fails.
     */
    private void showScriptObtainFailed() {
        // OK pops this screen; dismissing the dialog any other way leaves the screen open.
        new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setMessage(R.string.dataformatting_script_obtain_failed)
                .setPositiveButton(R.string.dialog_ok, (dialog, which) -> {
                    if (getFragmentManager() != null) {
                        getFragmentManager().popBackStack();
                    }
                })
                .show();
    }

    /**
     * Informational only: OK just closes it, and no second button is passed.
     */
    private void showUnknownSymbolWarning() {
        AlertDialog.getCustomDialog(getActivity(), null, getString(R.string.reader_has_script_with_unsupported_symbols)
                , getString(R.string.dialog_ok), (dialog, which) -> {
                }, null, null).show();
    }

    /**
     * Dialog, which shown if retrieved script not valid and created by our application
     */
    private void showInvalidXMLAlert() {
        // Create discards the editor contents, starts over with the code symbol and sends it;
        // Cancel leaves the screen.
        AlertDialog.getCustomDialog(getActivity(), null,
                getString(R.string.dataformatting_script_invalid_xml),
                getString(R.string.dialog_create), (dialog, which) -> {
                    editTextSymbolEditor.clear();
                    editTextSymbolEditor.appendSymbol(SymbolManager.getInstance(getActivity()).findSymbol("code"));
                    sendScriptHandler.post(sendScriptRunnable);
                },
                getString(R.string.dialog_cancel), (dialog, which) -> {
                    if (getFragmentManager() != null) {
                        getFragmentManager().popBackStack();
                    }
                }).show();
    }


    /**
     * Adds one tappable image per loaded symbol, in list order. Each image carries its Symbol as
     * the view tag, which tagsClickListener reads back.
     */
    private void buildSymbolsView() {
        for (Symbol symbol: SymbolManager.getInstance(getActivity()).getSymbols()) {
            // Drawn at the editor's text size and with the editor's corner radius, so the palette
            // matches the symbols shown inside the text.
            BitmapDrawable bitmapDrawable = symbol.createSymbolBitmapDrawable(EditTextSymbolEditor.SYMBOL_RECT_RADIUS, dataFormatEditText.getTextSize());
            ImageView img = new ImageView(getActivity());
            img.setPadding(CommonUtils.dpToPx(3), 0, CommonUtils.dpToPx(3), 0);

            img.setImageDrawable(bitmapDrawable);

            img.setTag(symbol);
            img.setOnClickListener(tagsClickListener);
            symbolsView.addView(img);
        }
    }

    private void retrieveJavascriptFromDevice() {
        scriptLoading = true;
        // A new loader replaces the field, so onStop cancels only the latest one.
        loader = new DataFormattingScriptLoader(getActivity(), device.getDataManSystem());
        loader.retrieveJavascriptFromReader(editTextSymbolEditor, new DataFormattingScriptLoader.OnScriptReceivedListener() {
            @Override
            public void onJavaScriptNotEnabled() {
                scriptLoading = false;
                progressBar.setVisibility(View.GONE);
                showFormatModeAlert();
            }

            @Override
            public boolean onScriptReceivedAndCanBeParsed(Throwable error) {
                // The editor is cleared whether or not the read failed. A failed read shows a
                // dialog that closes the screen and returns false to the loader.
                progressBar.setVisibility(View.GONE);
                editTextSymbolEditor.clear();
                if (error != null) {
                    showScriptObtainFailed();
                    return false;
                }
                return true;
            }

            @Override
            public void onXmlParsed(DataFormatParser parser) {
                scriptLoading = false;
                // A null parser shows nothing. Otherwise the checks run in order: a valid script
                // with only known symbols is compared with the editor; any unsupported symbol
                // offers a rebuild; failing both, a script longer than one character is reported
                // as foreign.
                if (parser != null) {
                    if (parser.isValid() && !parser.hasUnsupportedSymbol()) {
                        // A match shows no dialog and leaves the editor as loaded.
                        boolean consistentScript = DataFormattingUtils.isScriptConformsToXML(getActivity(), dataFormatEditText.getText(), parser);
                        if (!consistentScript) {
                            // Script versions above the one written here are treated as newer
                            // than this screen handles. A lower version that does not match
                            // means the script was changed outside this editor.
                            if (DataFormatGenerator.SCRIPT_VERSION < parser.getScriptVersion()) {
                                showScriptCreatedWithNewerVersion();
                            } else {
                                showInconsistentScriptAlert();
                            }
                        }
                    } else if (parser.hasUnsupportedSymbol()) {
                        showInvalidXMLAlert();
                    } else if (parser.getJavascript() != null && parser.getJavascript().length() > 1) {
                        showScriptAlreadyExists();
                    }
                }
            }
        });
    }

    /**
     * A single shared instance, so removeCallbacks in the watcher and in onStop removes exactly
     * the sends that were posted.
     */
    private Runnable sendScriptRunnable = new SendScriptRunnable(this);

    private void onDeviceConnected() {
        enableView(true);
    }

    private void onDeviceNotAvailable() {
        enableView(false);
        // The dialog is shown only while the fragment is attached and visible. It cannot be
        // cancelled, so its button, which pops this screen, is the way out.
        if (getActivity() != null && isVisible()) {
            AlertDialog.getInfoDialog(getActivity(),
                    getString(R.string.connection_error), getString(R.string.reader_not_available),
                    (dialog, which) -> {
                        if (getFragmentManager() != null) {
                            getFragmentManager().popBackStack();
                        }
                    }).setCancelable(false).show();
        }
    }

    /**
     * true enables the editor with its hint and hides the disabler view; false disables the
     * editor, empties the hint, shows the disconnected result text and shows the disabler.
     */
    private void enableView(boolean enable) {
        if (enable) {
            dataFormatEditText.setEnabled(true);
            dataFormatEditText.setHint(getString(R.string.dataformatting_edittext_hint));
            resultText.setText(R.string.dataformatting_result_hint);

            disabler.setVisibility(View.GONE);
        } else {
            dataFormatEditText.setEnabled(false);
            dataFormatEditText.setHint("");
            resultText.setText(R.string.dataformatting_result_hint_disconnected);

            disabler.setVisibility(View.VISIBLE);
        }
    }

    private void connectToReader() {
        progressBar.setVisibility(View.VISIBLE);
        // On success the script is read back and the editor takes focus. On failure only the
        // progress bar is hidden, and the view is enabled only through onConnectionStateChanged.
        device.connect((readerDevice, throwable) -> {
            if (throwable == null) {
                retrieveJavascriptFromDevice();
                dataFormatEditText.requestFocus();
            } else {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private View.OnClickListener tagsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Symbol symbol = (Symbol) v.getTag();
            if (symbol != null) {
                if (xmlHasUnsupportedSymbol) {
                    showUnknownSymbolWarning();
                    xmlHasUnsupportedSymbol = false;
                } else {
                    int pos = dataFormatEditText.getSelectionStart();
                    editTextSymbolEditor.insertSymbol(symbol, pos);
                }
            }
        }
    };

    // If "ENTER" is pressed, insert the CRLF symbol at the cursor position.
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Only the key-down of an Enter key event is consumed. Actions that arrive with a null
        // event, such as IME action buttons, return false and keep their default handling.
        if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            editTextSymbolEditor.insertSymbol(SymbolManager.getInstance(getActivity()).findSymbol("crlf"), dataFormatEditText.getSelectionStart());
            return true;
        }
        return false;
    }

    @Override
    public void onConnectionStateChanged(ReaderDevice readerDevice) {
        // Only Connected and Disconnected are acted on; other states leave the view as it is.
        if (readerDevice.getConnectionState() == ConnectionState.Disconnected) {
            onDeviceNotAvailable();
        } else if (readerDevice.getConnectionState() == ConnectionState.Connected) {
            onDeviceConnected();
        }
    }

    @Override
    public void onReadResultReceived(ReaderDevice readerDevice, ReadResults results) {
        // Only the first result is shown, and only when it is a good read; otherwise the previous
        // text stays.
        if (results.getCount() > 0 && results.getResultAt(0).isGoodRead()) {
            resultText.setText(results.getResultAt(0).getReadString());
        }
    }

    @Override
    public void onAvailabilityChanged(ReaderDevice readerDevice) {
        // Becoming available reconnects. Becoming unavailable is not handled here; only a
        // disconnect state change disables the view.
        if (readerDevice.getAvailability() == ReaderDevice.Availability.AVAILABLE) {
            connectToReader();
        }
    }

    private TextWatcher editTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // An emptied editor, or an edit during retrieval, cancels the queued send and
            // schedules none, so this watcher never sends a blank script.
            if(scriptLoading || s.length() <= 0) {
                sendScriptHandler.removeCallbacks(sendScriptRunnable);
                return;
            }
            // Removing before posting restarts the delay on each edit. For example, three edits
            // 200 ms apart cause a single send 600 ms after the last one.
            sendScriptHandler.removeCallbacks(sendScriptRunnable);
            sendScriptHandler.postDelayed(sendScriptRunnable, SCRIPT_UPDATE_DELAY);
        }
    };

    /**
     * Tapping the editor shows the unsupported-symbol warning once, when the flag is set; the text
     * is not changed.
     */
    private View.OnClickListener editTextClickListener = v -> {
        if (xmlHasUnsupportedSymbol) {
            showUnknownSymbolWarning();
            xmlHasUnsupportedSymbol = false;
        }
    };


}
