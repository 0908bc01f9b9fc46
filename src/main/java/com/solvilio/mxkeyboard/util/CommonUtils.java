/*
 * Static helpers: converts dp to pixels using the system display density, and opens this app's
 * store page.
 */
package com.solvilio.mxkeyboard.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

public final class CommonUtils {

    public static int dpToPx(int dp) {
        // Example: density 2.0 turns 16 dp into 32 px, and density 1.5 turns 3 dp into 4.5, which
        // rounds to 5.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Opens this app's page in the app store.
     */
    public static void updateKeyboard(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
    }
}
