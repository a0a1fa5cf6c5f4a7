// Stand-in for the AppMetrica SDK (com.yandex.metrica): analytics that cannot be reached here; it keeps what it is told in memory.
package com.yandex.metrica;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.yandex.metrica.profile.UserProfile;

import java.util.ArrayList;
import java.util.List;

public final class YandexMetrica {
    private static YandexMetricaConfig activeConfig;
    private static String userProfileId;
    private static UserProfile lastProfile;
    /** The link of each app open reported, in order. */
    private static final List<String> appOpens = new ArrayList<>();

    private YandexMetrica() {
    }

    public static void activate(Context context, YandexMetricaConfig config) {
        activeConfig = config;
    }

    public static void enableActivityAutoTracking(Application application) {
    }

    public static void reportAppOpen(Activity activity) {
        appOpens.add(activity.getIntent().getDataString());
    }

    public static void setUserProfileID(String id) {
        userProfileId = id;
    }

    public static void reportUserProfile(UserProfile profile) {
        lastProfile = profile;
    }
}
