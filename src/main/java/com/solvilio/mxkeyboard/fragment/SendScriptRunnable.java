/*
 * Builds the script from the fragment's editor text and, if the reader is connected, sends it,
 * showing a short toast when the reader reports an error.
 */
package com.solvilio.mxkeyboard.fragment;

import android.widget.Toast;

import com.solvilio.dataformattinglib.util.DataFormattingUtils;
import com.solvilio.dataman.sdk.ConnectionState;
import com.solvilio.mxkeyboard.R;

class SendScriptRunnable implements Runnable {

    /**
     * The fragment is held so that its editor, device and activity are read at run time.
     */
    final DataFormattingFragment fragment;

    SendScriptRunnable(DataFormattingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        String js = DataFormattingUtils.generateScript(fragment.getActivity(), fragment.dataFormatEditText.getText(), true);
        // A null script sends nothing.
        if (js == null) return;
        if (fragment.device.getConnectionState() == ConnectionState.Connected) {
            DataFormattingUtils.sendJavascriptToReader(fragment.device.getDataManSystem(), js, (system, result) -> {
                if (result.getError() != null) {
                    // Any exception from showing the toast, for example once the fragment has no
                    // activity, is caught and dropped.
                    try {
                        Toast.makeText(fragment.getActivity(), R.string.dataformatting_script_update_failed, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }
}
