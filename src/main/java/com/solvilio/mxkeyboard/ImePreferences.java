package com.solvilio.mxkeyboard;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.solvilio.mxkeyboard.fragment.ImePreferenceFragment;

/**
 * The keyboard's settings screen.
 */
public class ImePreferences extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, ImePreferenceFragment.newInstance())
                    .commit();
        }
    }
}
