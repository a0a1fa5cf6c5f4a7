/*
 * Gives the reader screens two helpers and inherits the preference access of
 * com.gallelio.util.Utils: an internet check that forwards to another class, and hiding the soft
 * keyboard.
 */
package com.gallelio.ui.folio.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * The reader screens' helpers, on the one preferences file of com.gallelio.util.Utils.
 */
public class Utils extends com.gallelio.util.Utils {

    public static boolean isInternetOn(Context context) {
        return ru.synovia.urait.utils.Utils.isInternetOn(context);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view, a new View stands in so that a window token can still be
        // requested.
        if (view == null) view = new View(activity);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
