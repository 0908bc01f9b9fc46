/*
 * Shows the keyboard settings from an XML resource and fills the app version summary from the
 * package info. Tapping the data-formatting entry opens DataFormattingFragment over the content
 * view, one instance at a time.
 */
package com.solvilio.mxkeyboard.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.solvilio.mxkeyboard.R;

public class ImePreferenceFragment extends PreferenceFragment {

    private Preference dataFormattingPref;
    /**
     * Keeps the formatting screen from opening twice: it is cleared on the first tap and set again
     * only when the back stack becomes empty.
     */
    private boolean canShowDataFormattingPref = true;
    private Preference appVersionPref;

    public static ImePreferenceFragment newInstance() {
        ImePreferenceFragment fragment = new ImePreferenceFragment();
        Bundle b = new Bundle();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.ime_preferences);
        getActivity().setTitle(R.string.settings_main_title);

        dataFormattingPref = findPreference(getString(R.string.key_data_formatting));
        appVersionPref = findPreference(getString(R.string.key_app_version));
        dataFormattingPref.setOnPreferenceClickListener(preference -> {
            if (canShowDataFormattingPref) {
                canShowDataFormattingPref = false;
                // The screen is added rather than replaced and is put on the back stack under its
                // TAG, so Back or popBackStack removes it and returns to this list.
                getFragmentManager().beginTransaction()
                        .add(android.R.id.content, DataFormattingFragment.newInstance())
                        .addToBackStack(DataFormattingFragment.TAG)
                        .commit();
            }
            return true;
        });

        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            appVersionPref.setSummary(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Fires on any back stack change; only a count of zero re-enables the formatting entry,
        // for example after the formatting screen pops itself.
        getFragmentManager().addOnBackStackChangedListener(() -> {
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                canShowDataFormattingPref = true;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
