/*
 * Static helpers build android.app.AlertDialog builders with a title, a message and one to three
 * buttons, then return the builder without showing it, so callers can add further options and must
 * call show() or create() themselves. The class shares the platform class's simple name, which is
 * why each return type and constructor call is written fully qualified.
 */
package com.solvilio.mxkeyboard.util;

import android.content.Context;
import android.content.DialogInterface;

import com.solvilio.mxkeyboard.R;

public final class AlertDialog
{
    /**
     * The title comes from a string resource and the OK button gets a null listener, so tapping it
     * only dismisses the dialog.
     */
    public static final android.app.AlertDialog.Builder getErrorDialog(Context context, String message) {
        return new android.app.AlertDialog.Builder(context)
                .setTitle(R.string.error_dialog_title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, null);
    }

    public static final android.app.AlertDialog.Builder getInfoDialog(Context context, String title, String message) {
        return AlertDialog.getInfoDialog(context, title, message, null);
    }

    /**
     * Title and message are plain strings rather than resource ids, so callers can pass text built
     * at run time.
     */
    public static final android.app.AlertDialog.Builder getInfoDialog(Context context, String title, String message, DialogInterface.OnClickListener clickListener) {
        return new android.app.AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, clickListener);
    }

    public static final android.app.AlertDialog.Builder getCustomDialog(Context context, String title, String message, String positiveText, DialogInterface.OnClickListener onPositive, String negativeText, DialogInterface.OnClickListener onNegative) {
        return new android.app.AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, onPositive)
                .setNegativeButton(negativeText, onNegative);
    }

    /**
     * Same as the two-button form plus a neutral button; any listener may be null, which makes its
     * button simply close the dialog.
     */
    public static final android.app.AlertDialog.Builder getCustomDialog(Context context, String title, String message, String positiveText, DialogInterface.OnClickListener onPositive, String negativeText, DialogInterface.OnClickListener onNegative, String neutralText, DialogInterface.OnClickListener onNeutral) {
        return new android.app.AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, onPositive)
                .setNegativeButton(negativeText, onNegative)
                .setNeutralButton(neutralText, onNeutral);
    }
}
