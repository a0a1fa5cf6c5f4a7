package com.gallelio.ui.folio.core;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the reader's screens. isAlertDialogInternetOff guards against a second "no internet"
 * dialog while one is open.
 */
public abstract class BaseActivity extends AppCompatActivity {
    public static boolean isAlertDialogInternetOff;
}
