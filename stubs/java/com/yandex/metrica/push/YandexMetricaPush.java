// Stand-in for the AppMetrica push SDK: push messaging cannot be had here.
package com.yandex.metrica.push;

import android.content.Context;

public final class YandexMetricaPush {
    private YandexMetricaPush() {
    }

    public static void init(Context context) {
    }
}
