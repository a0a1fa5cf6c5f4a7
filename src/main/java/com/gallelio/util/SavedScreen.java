/*
 * Records in one private preferences store which reader screens are open and which book or image
 * each one shows. Each save method opens a fresh editor, chains its changes and commits them with
 * apply(), which writes asynchronously. The is… and getOpen… methods read the same store, falling
 * back to false and an empty string. Folio and zoom state each pair a flag with a path, while the
 * table of contents keeps only a flag.
 */
package com.gallelio.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SavedScreen {
    public static final String FOLIO_ACTIVITY = "FOLIO_ACTIVITY";
    public static final String TOC_ACTIVITY = "TOC_ACTIVITY";
    public static final String ZOOM_ACTIVITY = "ZOOM_ACTIVITY";
    public static final String BOOK_PATH = "BOOK_PATH";
    public static final String IMG_PATH = "IMG_PATH";
    /**
     * Both accessors below open this one file name, so every flag and path written here shares the
     * same store.
     */
    private static String STORAGE_NAME = "GTRF";

    public static SharedPreferences.Editor getSharedPreferencesEditor(Context context) {
        return context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE).edit();
    }
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The flag and the book path go into one editor and one apply(), so they are committed
     * together.
     */
    public static void saveOpenFolioActivity(Context context, String bookPath) {
        getSharedPreferencesEditor(context).putBoolean(FOLIO_ACTIVITY, true).putString(BOOK_PATH, bookPath).apply();
    }

    public static void saveCloseFolioActivity(Context context) {
        // Removing the path, not just clearing the flag, makes getOpenBook fall back to an empty
        // string afterwards.
        getSharedPreferencesEditor(context).putBoolean(FOLIO_ACTIVITY, false).remove(BOOK_PATH).apply();
    }

    public static void saveOpenTocActivity(Context context) {
        getSharedPreferencesEditor(context).putBoolean(TOC_ACTIVITY, true).apply();
    }

    public static void saveCloseTocActivity(Context context) {
        getSharedPreferencesEditor(context).putBoolean(TOC_ACTIVITY, false).apply();
    }

    public static void saveOpenZoomActivity(Context context, String imgPath) {
        getSharedPreferencesEditor(context).putBoolean(ZOOM_ACTIVITY, true).putString(IMG_PATH, imgPath).apply();
    }

    public static void saveCloseZoomActivity(Context context) {
        getSharedPreferencesEditor(context).putBoolean(ZOOM_ACTIVITY, false).remove(IMG_PATH).apply();
    }

    public static boolean isOpenFolioActivity(Context context) {
        return getSharedPreferences(context).getBoolean(FOLIO_ACTIVITY, false);
    }

    public static boolean isOpenTocActivity(Context context) {
        return getSharedPreferences(context).getBoolean(TOC_ACTIVITY, false);
    }

    public static boolean isOpenZoomActivity(Context context) {
        return getSharedPreferences(context).getBoolean(ZOOM_ACTIVITY, false);
    }

    public static String getOpenBook(Context context) {
        // Returns an empty string when no path was saved or after saveCloseFolioActivity removed
        // it.
        return getSharedPreferences(context).getString(BOOK_PATH, "");
    }

    public static String getOpenImage(Context context) {
        return getSharedPreferences(context).getString(IMG_PATH, "");
    }

}
