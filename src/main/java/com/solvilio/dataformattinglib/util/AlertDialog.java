/*
 * Static factories that return preconfigured android.app.AlertDialog.Builder objects for error,
 * info and custom two- or three-button dialogs. Callers get the builder rather than a shown
 * dialog, so they can adjust it further and must call show() themselves. Each method starts a
 * fresh builder on the given context and chains the title, message and button setters.
 */
package com.solvilio.dataformattinglib.util;

import android.content.Context;
import android.content.DialogInterface;

import com.solvilio.dataformattinglib.R;

/**
 * The class name shadows android.app.AlertDialog, which is why the builder type is fully qualified
 * throughout instead of imported.
 */
public final class AlertDialog {

    /**
     * Title and OK label come from string resources; the null listener means pressing OK only
     * dismisses the dialog.
     */
    public static final android.app.AlertDialog.Builder getErrorDialog(final Context context, final String message){
        return new android.app.AlertDialog.Builder(context)
                .setTitle(R.string.error_dialog_title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, null);
    }

    /**
     * Same shape as the error dialog, but the caller supplies the title text.
     */
    public static final android.app.AlertDialog.Builder getInfoDialog(final Context context,
                                                                      final String title, final String message){
        return new android.app.AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, null);
    }

    /**
     * Two-button variant; DataFormattingScriptChecker passes a null title here.
     */
    public static final android.app.AlertDialog.Builder getCustomDialog(final Context context,
                                                                  final String title, final String message,
                                                                  final String positiveButtonText, final DialogInterface.OnClickListener positiveClickListener,
                                                                  final String negativeButtonText, final DialogInterface.OnClickListener negativeClickListener){
        return new android.app.AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButtonText, positiveClickListener)
                .setNegativeButton(negativeButtonText, negativeClickListener);
    }

    /**
     * Adds a neutral third button to the two-button overload.
     */
    public static final android.app.AlertDialog.Builder getCustomDialog(final Context context,
                                                                        final String title, final String message,
                                                                        final String positiveButtonText, final DialogInterface.OnClickListener positiveClickListener,
                                                                        final String negativeButtonText, final DialogInterface.OnClickListener negativeClickListener,
                                                                        final String neutralButtonText, final DialogInterface.OnClickListener neutralClickListener){
        return new android.app.AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButtonText, positiveClickListener)
                .setNegativeButton(negativeButtonText, negativeClickListener)
                .setNeutralButton(neutralButtonText, neutralClickListener);
    }
}
