/*
 * Checks the settings activity: its title, the version summary, and that the Data formatting entry
 * opens exactly one DataFormattingFragment however often it is tapped. Back removes that screen,
 * and a later tap opens it again. tap and back are also used by DataFormattingFragmentTest to
 * reach that screen.
 */
package com.solvilio.mxkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.FragmentManager;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.solvilio.mxkeyboard.fragment.DataFormattingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ImePreferencesTest {

    /**
     * Taps the settings entry with the given key, as the user does in the list.
     */
    public static void tap(PreferenceFragment settings, int keyId) {
        // A preference is matched by identity against the adapter's items, and every matching
        // position gets clicked; a key with no row does nothing.
        ListView list = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (settings.findPreference(settings.getString(keyId)) == list.getAdapter().getItem(i)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
    }

    /**
     * Back, as Activity.onBackPressed takes it for these fragments (Robolectric's shadow of it
     * only finishes the activity).
     */
    static void back(ImePreferences activity) {
        activity.getFragmentManager().popBackStackImmediate();
        // Runs what the pop queued before the caller checks the fragments.
        ShadowLooper.idleMainLooper();
    }

    private static long dataFormattingScreens(FragmentManager manager) {
        // Counts only DataFormattingFragments attached to the manager, so the result here is 0 or
        // 1.
        return manager.getFragments().stream().filter(f -> f instanceof DataFormattingFragment).count();
    }

    @Test
    public void showsVersionAndOpensDataFormattingOnce() {
        ImePreferences activity = Robolectric.buildActivity(ImePreferences.class).setup().get();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(activity.getString(R.string.settings_main_title), activity.getTitle().toString());
        assertEquals("1.0", settings.findPreference(activity.getString(R.string.key_app_version)).getSummary());

        // Two taps before the looper runs and one after must still leave a single screen and a
        // single back stack entry.
        tap(settings, R.string.key_data_formatting);
        tap(settings, R.string.key_data_formatting);
        ShadowLooper.idleMainLooper();
        tap(settings, R.string.key_data_formatting);
        ShadowLooper.idleMainLooper();
        FragmentManager manager = activity.getFragmentManager();
        assertEquals(1, dataFormattingScreens(manager));
        assertEquals(1, manager.getBackStackEntryCount());

        back(activity);
        assertEquals(0, dataFormattingScreens(manager));
        tap(settings, R.string.key_data_formatting);
        ShadowLooper.idleMainLooper();
        assertEquals(1, dataFormattingScreens(manager));
        // The action bar must still show once the screen is open again.
        assertTrue(activity.getSupportActionBar().isShowing());
    }
}
