/*
 * Static helpers that build, show and return an AlertDialog with a message, an "ok" positive
 * button and, in the two-listener form, an "отмена" negative button; the returned dialog lets the
 * caller dismiss it later.
 */
package ru.synovia.urait.core;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class SimpleAlertDialog {

    public static AlertDialog show(Context context, String message, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener otmena) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "ok", ok);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "отмена", otmena);
        alertDialog.show();
        return alertDialog;

    }
    /**
     * A null listener still shows the button, and tapping it just closes the dialog.
     */
    public static AlertDialog show(Context context, String message, DialogInterface.OnClickListener ok) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "ok", ok);
        alertDialog.show();
        return alertDialog;

    }
}
