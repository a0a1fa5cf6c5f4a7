/*
 * Reports an app open to the YandexMetrica library when a deep link starts or reaches this
 * activity.
 */
package ru.synovia.urait;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.yandex.metrica.YandexMetrica;

public class DeeplinkActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved state means the activity is being recreated, not newly opened, so no open is
        // reported.
        if (savedInstanceState == null) {
            YandexMetrica.reportAppOpen(this);
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        YandexMetrica.reportAppOpen(this);
    }
}
