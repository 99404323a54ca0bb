/*
 * Builds and shows AlertDialogs from resource ids. The shorter question overloads fill in the OK
 * and Cancel labels and cancelability, then pass everything down to the full builder. The notice
 * variants show one OK button with either a resolved or a ready-made message text.
 */
package com.zaltafen.pmx_client.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zaltafen.pmx_client.R;

/**
 * Shows the app's alert dialogs: questions with a positive and a negative button, and notices
 * with a single OK button. The context must be an Activity.
 */
public class DialogHelper {

    /**
     * Question with OK and Cancel; the listener gets DialogInterface.BUTTON_POSITIVE or
     * BUTTON_NEGATIVE.
     */
    public static void showAlertDialog(Context context, int titleResId, int messageResId,
            DialogInterface.OnClickListener listener) {
        // Uses the app's ok and cancel strings as the two button labels.
        showAlertDialog(context, titleResId, messageResId, R.string.ok, R.string.cancel, listener);
    }

    public static void showAlertDialog(Context context, int titleResId, int messageResId,
            int positiveTextResId, int negativeTextResId, DialogInterface.OnClickListener listener) {
        // Defaults to cancelable, so Back closes the dialog without either button reaching the
        // listener.
        showAlertDialog(context, titleResId, messageResId, positiveTextResId, negativeTextResId, true,
                listener);
    }

    /**
     * Both buttons report to the listener. A dialog that is not cancelable closes only through
     * its buttons.
     */
    public static void showAlertDialog(Context context, int titleResId, int messageResId,
            int positiveTextResId, int negativeTextResId, boolean cancelable,
            DialogInterface.OnClickListener listener) {
        // The same listener serves both buttons, so it must tell them apart by its which argument.
        new AlertDialog.Builder(context)
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton(positiveTextResId, listener)
                .setNegativeButton(negativeTextResId, listener)
                .setCancelable(cancelable)
                .show();
    }

    /**
     * Notice with a single OK button, which reports to the listener.
     */
    public static void showSingleAlertDialog(Context context, int titleResId, String message,
            DialogInterface.OnClickListener listener) {
        // Takes the message as text rather than an id, so callers can pass text built at run time.
        // The dialog keeps the builder's default cancelability.
        new AlertDialog.Builder(context)
                .setTitle(titleResId)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    /**
     * Notice with a single OK button that only closes it.
     */
    public static void showSingleAlertDialog(Context context, int titleResId, int messageResId) {
        // The message id is resolved through the context here and passed on as text.
        showSingleAlertDialog(context, titleResId, context.getString(messageResId), null);
    }
}
