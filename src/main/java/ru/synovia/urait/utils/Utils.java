/*
 * Static helpers layered on the reader's Utils: a connectivity check, an MD5 hex digest, a
 * readable device name, a seconds-to-clock formatter and a dp-to-pixel conversion.
 */
package ru.synovia.urait.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * The app's helpers. Preferences, fromString and toString come from the reader's Utils, so the
 * app and the reader keep one preferences file.
 */
public class Utils extends com.gallelio.util.Utils {

    @SuppressWarnings("deprecation")
    public static boolean isInternetOn(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline rather than throwing.
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes, 32 characters with leading zeros.
     */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            // The signum 1 makes BigInteger read the digest as unsigned, so a first byte with its
            // top bit set never yields a minus sign.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this failure is wrapped unchecked rather
            // than declared.
            throw new IllegalStateException(e);
        }
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the brand. Manufacturer "Abc" with model "abc 5" gives "abc 5", while
        // with model "X1" it gives "Abc X1".
        if (model.toLowerCase(Locale.ROOT).startsWith(manufacturer.toLowerCase(Locale.ROOT)))
            return model;
        return manufacturer + " " + model;
    }

    /**
     * 75 seconds give "01:15", 3725 give "1:02:05".
     */
    public static String secToStringTime(int seconds) {
        int h = seconds / 3600, m = seconds % 3600 / 60, s = seconds % 60;
        if (h > 0)
            return String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.ROOT, "%02d:%02d", m, s);
    }

    public static int dptopx(Context context, int dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, which gives 28 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
