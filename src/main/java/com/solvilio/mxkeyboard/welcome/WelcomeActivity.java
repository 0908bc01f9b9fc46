/*
 * Guides the user through first enabling and then selecting this app's keyboard, showing each
 * step's state with button images and text colors. onStart checks the companion app through
 * MXVersionHelper, then either jumps to ImePreferences when the keyboard is already the default or
 * registers a receiver for input-method changes, which onStop unregisters. onResume refreshes the
 * two step indicators each time the user returns, for example from the system input settings. When
 * the receiver sees this keyboard become the default, it opens ImePreferences and finishes.
 */
package com.solvilio.mxkeyboard.welcome;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvilio.mxkeyboard.ImePreferences;
import com.solvilio.mxkeyboard.R;
import com.solvilio.mxkeyboard.util.MXVersionHelper;

public class WelcomeActivity extends AppCompatActivity {

    private ImageView selectKeyboardImageView;
    private ImageView enableKeyboardImageView;

    private TextView selectKeyboardTextView;
    private TextView enableKeyboardTextView;

    /**
     * Registered in onStart only while the keyboard isn't the default input method, so choosing it
     * in the system picker moves straight on to ImePreferences.
     */
    private BroadcastReceiver inputMethodChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_INPUT_METHOD_CHANGED)) {
                if (isKeyboardSelected()) {
                    selectKeyboardImageView.setImageResource(R.drawable.setup_success_button);
                    selectKeyboardTextView.setTextColor(ContextCompat.getColor(context, android.R.color.black));

                    startActivity(new Intent(WelcomeActivity.this, ImePreferences.class));
                    finish();
                } else {
                    // Another keyboard was chosen, so the select step stays active with white
                    // text.
                    selectKeyboardImageView.setImageResource(R.drawable.setup_active_button);
                    selectKeyboardTextView.setTextColor(ContextCompat.getColor(context, android.R.color.white));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        selectKeyboardTextView = findViewById(R.id.select_keyboard_text);
        enableKeyboardTextView = findViewById(R.id.enable_keyboard_text);

        selectKeyboardImageView = findViewById(R.id.select_keyboard_image);
        enableKeyboardImageView = findViewById(R.id.enable_keyboard_image);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A missing companion app takes priority over an outdated one, so at most one alert is
        // shown.
        MXVersionHelper mxVersionHelper = new MXVersionHelper(this);
        boolean correctMXVersionInstalled = true;

        if (!mxVersionHelper.isMXCInstalled()) {
            correctMXVersionInstalled = false;
            this.showMXConnectAlert();
        } else if (!mxVersionHelper.isMXCCorrectVersionInstalled()) {
            correctMXVersionInstalled = false;
            this.showMXConnectUpdateAlert();
        }

        // If the keyboard is already selected, go straight to the settings;
        // otherwise wait for the input method to change.
        if (isKeyboardSelected()) {
            // With a missing or outdated companion app the user stays on this screen, so the alert
            // can lead them to the store.
            if (correctMXVersionInstalled) startSettingsActivity();
        } else {
            IntentFilter imeFilter = new IntentFilter(Intent.ACTION_INPUT_METHOD_CHANGED);
            // Each onStart registers again and onStop always tries to unregister, keeping
            // registrations paired across visibility changes.
            registerReceiver(inputMethodChangedReceiver, imeFilter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Enabled-but-not-selected is the only state where the select button shows as active;
        // before enabling, select is disabled and enable is the active step.
        if (!isKeyboardEnabled()) {
            selectKeyboardImageView.setImageResource(R.drawable.setup_disable_button);
            enableKeyboardImageView.setImageResource(R.drawable.setup_active_button);
        } else {
            if (!isKeyboardSelected()) {
                selectKeyboardImageView.setImageResource(R.drawable.setup_active_button);
                selectKeyboardTextView.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            } else {
                selectKeyboardImageView.setImageResource(R.drawable.setup_success_button);
                selectKeyboardTextView.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            }
            enableKeyboardImageView.setImageResource(R.drawable.setup_success_button);
            enableKeyboardTextView.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        }
    }

    @Override
    @SuppressWarnings("all")
    protected void onStop() {
        try {
            unregisterReceiver(inputMethodChangedReceiver);
        } catch (Exception e) {
            // It's possible the receiver was never added,
            // no point crashing the app if it's not there.
        }

        super.onStop();
    }

    public void enableKeyboardClicked(View view) {
        // Only opens the system input settings while the keyboard isn't enabled yet; clicks after
        // that do nothing.
        if (!isKeyboardEnabled()) showInputMethodSettings();
    }

    public void selectKeyboardClicked(View view) {
        // The picker is only offered once the keyboard is enabled, since a disabled keyboard isn't
        // listed in it.
        if (isKeyboardEnabled()) showInputMethodSelector();
    }

    private boolean isKeyboardEnabled() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Matches the package name anywhere in the text form of the enabled list, so any enabled
        // input method from this package counts.
        if (inputMethodManager.getEnabledInputMethodList().toString().contains(getPackageName()))
            return true;
        else
            return false;
    }

    private boolean isKeyboardSelected() {
        // DEFAULT_INPUT_METHOD holds the default keyboard's component id, which begins with its
        // package, so a substring match on the package name finds it; an unset value (null) counts
        // as not selected.
        String keyboard = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        if (keyboard != null) {
            return keyboard.indexOf(getPackageName()) != -1;
        }
        return false;
    }

    private void showInputMethodSelector() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.showInputMethodPicker();
    }

    private void showInputMethodSettings() {
        Intent settingsIntent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
        startActivity(settingsIntent);
    }

    private void startSettingsActivity() {
        Intent settingsIntent = new Intent(this, ImePreferences.class);
        startActivity(settingsIntent);
        // Finishing removes the welcome screen from the back stack, so Back from the settings
        // doesn't return here.
        finish();
    }

    /**
     * Both alerts send the user to the store intent from MXVersionHelper, while Cancel only
     * dismisses.
     */
    public void showMXConnectAlert() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.mxconnect_missing_title)
                .setPositiveButton(R.string.mxconnect_missing_install, (dialog, which) -> WelcomeActivity.this.startActivity(MXVersionHelper.getStoreIntent()))
                .setNegativeButton(R.string.dialog_cancel, null)
                .setMessage(R.string.mxconnect_missing_text)
                .show();
    }

    public void showMXConnectUpdateAlert() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.mxconnect_update_title)
                .setPositiveButton(R.string.mxconnect_update, (dialog, which) -> WelcomeActivity.this.startActivity(MXVersionHelper.getStoreIntent()))
                .setNegativeButton(R.string.dialog_cancel, null)
                .setMessage(R.string.mxconnect_update_text)
                .show();
    }
}
