package com.gallelio.util;

import android.content.Context;

import com.gallelio.Config;
import com.google.gson.Gson;

/**
 * Keeps the reader's Config, as JSON in the reader's preferences.
 */
public class AppUtil {
    private static final String CONFIG = "config";

    /** null until a Config has been saved. */
    public static Config getSavedConfig(Context context) {
        String json = Utils.getSharedPreferences(context).getString(CONFIG, null);
        return json == null ? null : new Gson().fromJson(json, Config.class);
    }

    public static void saveConfig(Context context, Config config) {
        Utils.getSharedPreferencesEditor(context).putString(CONFIG, new Gson().toJson(config)).apply();
    }
}
