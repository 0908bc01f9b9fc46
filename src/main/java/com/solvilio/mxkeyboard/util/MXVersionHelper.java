package com.solvilio.mxkeyboard.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Tells whether the MX Connect app, through which the keyboard reaches the reader, is installed
 * in a version the keyboard works with.
 */
public class MXVersionHelper {

    static final String MX_CONNECT_PACKAGE = "com.solvilio.mxconnect";
    /**
     * The oldest MX Connect versionCode whose service the keyboard speaks to.
     */
    static final int MIN_MX_CONNECT_VERSION_CODE = 2;

    private final Context context;

    public MXVersionHelper(Context context) {
        this.context = context;
    }

    public boolean isMXCInstalled() {
        return getMXCPackageInfo() != null;
    }

    public boolean isMXCCorrectVersionInstalled() {
        PackageInfo info = getMXCPackageInfo();
        return info != null && info.versionCode >= MIN_MX_CONNECT_VERSION_CODE;
    }

    /**
     * Opens MX Connect's page in the app store.
     */
    public static Intent getStoreIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MX_CONNECT_PACKAGE));
    }

    private PackageInfo getMXCPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(MX_CONNECT_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
