/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, using a key built from a
 * fixed constant string, and carries the ciphertext as Base64 text. encrypt turns the string's
 * bytes into ciphertext and then into Base64; decrypt reverses those steps in the opposite order.
 * A private helper writes a text file into a Notes folder on external storage.
 */
package com.gallelio;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import trikita.log.Log;

public class Shifr {
    private static final String ALGORITHM = "AES/ECB/PKCS5Padding";
    private static final String keyValue ="<SECRET_KEY_16B>";


    public static String encrypt( String Data) throws Exception {
        Key key = generateKey();
        Cipher c = Cipher.getInstance(ALGORITHM);
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] encVal = c.doFinal(Data.getBytes());
        // The array's toString gives its type and identity hash, not its bytes, so only the length
        // tells anything about the content.
        Log.d("myebupe", encVal.length,encVal.toString());
        // Base64.DEFAULT inserts line breaks into long output, and decode accepts them back.
        return encode(encVal);
    }

    public static String decrypt( String encryptedData) throws Exception {
        try {
            Key key = generateKey();
            Cipher c = Cipher.getInstance(ALGORITHM);
            c.init(Cipher.DECRYPT_MODE, key);
            byte[] decodedValue = decode(encryptedData);
            Log.d("myebupd", decodedValue.length,decodedValue.toString());
            byte[] decValue = c.doFinal(decodedValue);
            return new String(decValue);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as bad Base64, bad padding or an unusable key, reaches callers as
            // a generic Exception with the original as its cause.
            throw new Exception(e);
        }
    }

    private static Key generateKey() throws Exception{
        // AES accepts only keys of 16, 24 or 32 bytes, so the byte length of keyValue decides
        // whether init succeeds.
        return new SecretKeySpec(keyValue.getBytes(), ALGORITHM);
    }

    private static byte[] decode(final String encodedBytes) {
        return Base64.decode(encodedBytes, Base64.DEFAULT);
    }

    private static String encode(byte[] bytes) {
          return new String(Base64.encode(bytes, Base64.DEFAULT));
    }
    private static void generateNoteOnSD(Context context, String sFileName, String sBody) {
        try
        {
            File root = new File(Environment.getExternalStorageDirectory(), "Notes");
            if (!root.exists()) {
                root.mkdirs();
            }
            File gpxfile = new File(root, sFileName);
            // FileWriter replaces any existing file with the same name.
            FileWriter writer = new FileWriter(gpxfile);
            writer.append(sBody);
            writer.flush();
            writer.close();
            Toast.makeText(context, "Saved", Toast.LENGTH_SHORT).show();
            Log.d("myebup4", gpxfile.getAbsoluteFile());

        }
        catch (IOException e)
        {
            // On an I/O failure only the log entry is written and no toast is shown.
            Log.e("myebup4", e.getMessage());
        }
    }
}
