/*
 * Reads and writes the data-formatting flag in the private shared-preferences file named by
 * SETTINGS_MAIN. Both accessors go through getSharedPreferences, and a key that was never written
 * reads as false.
 */
package com.solvilio.mxkeyboard.util;

import android.content.Context;
import android.content.SharedPreferences;

@Deprecated
public class Settings {

    public static final String KEY_DATAFORMATTING_ENABLED = "dataformatting_enabled";

    public static final String DATAFORMATTING_FILENAME = "dataformatting.xml";
    public static final String SETTINGS_MAIN = "mxkeyboard";

    public static boolean isDataFormattingEnabled(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_DATAFORMATTING_ENABLED, false);
    }

    public static void enableDataFormatting(Context context, boolean enable) {
        // commit() writes synchronously, so the new value is stored by the time this returns.
        getSharedPreferences(context).edit().putBoolean(KEY_DATAFORMATTING_ENABLED, enable).commit();
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SETTINGS_MAIN, Context.MODE_PRIVATE);
    }
}
