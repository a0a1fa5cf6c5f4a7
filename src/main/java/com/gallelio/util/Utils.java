/*
 * Provides accessors for a second named preferences store and a pair of helpers that turn a
 * Serializable object into a Base64 string and back, for keeping objects as text. toString writes
 * the object with Java serialization and encodes the bytes; fromString decodes and deserializes
 * them.
 */
package com.gallelio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Utils {

    private static String STORAGE_NAME = "ru.calsazo.reader";

    public static SharedPreferences.Editor getSharedPreferencesEditor(Context context) {
        return context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE).edit();
    }
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when decoding or reading throws an IOException or the stored class is not
     * found; the caller must cast the result.
     */
    public static Object fromString( String s ) {
        Object o = null;
        try {
            byte [] data = Base64.decode( s, Base64.DEFAULT );
            ObjectInputStream ois = new ObjectInputStream(
                    new ByteArrayInputStream(  data ) );
            o  = ois.readObject();
            ois.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return o;
    }

    public static String toString( Serializable o ) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject( o );
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Base64.DEFAULT inserts line breaks, which Base64.decode with the same flag accepts, so
        // the two methods round-trip.
        return Base64.encodeToString( baos.toByteArray(), Base64.DEFAULT);
    }
}
