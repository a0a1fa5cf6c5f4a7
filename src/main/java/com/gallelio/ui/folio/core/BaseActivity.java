package com.gallelio.ui.folio.core;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Base of the reader's screens. isAlertDialogInternetOff guards against a second "no internet"
 * dialog while one is open.
 */
public abstract class BaseActivity extends AppCompatActivity {
    public static boolean isAlertDialogInternetOff;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy applies its fonts through ViewPump, which needs the wrapped context.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
