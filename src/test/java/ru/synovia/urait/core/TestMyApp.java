package ru.synovia.urait.core;

import android.provider.Settings;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Paths;

import apistub.ApiServer;

/**
 * Robolectric's application for the tests (picked by name). It does the host's part: the API
 * stand-in on this machine, the lifecycle provider the manifest names, a device id, and a database and broadcast manager per test.
 */
public class TestMyApp extends MyApp {
    private static ApiServer server;

    public static ApiServer server() {
        return server;
    }

    @Override
    public void onCreate() {
        try {
            if (server == null) {
                server = ApiServer.start(0, Paths.get("stubs/data"));
                System.setProperty("api.server", "http://127.0.0.1:" + server.port() + "/");
            } else {
                server.reset();
            }
            Field db = MyApp.class.getDeclaredField("myDatabase");
            db.setAccessible(true);
            db.set(null, null);
            // One application per process on a device; here each test has its own.
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "ru.synovia.urait.lifecycle-process");
        super.onCreate();
    }
}
