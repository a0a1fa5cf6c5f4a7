package ru.synovia.urait.core;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Paths;

import apistub.ApiServer;

/**
 * Robolectric's application for the tests (picked by name). It does the host's part: the API
 * stand-in on this machine, the lifecycle provider the manifest names, and a database per test.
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
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "ru.synovia.urait.lifecycle-process");
        super.onCreate();
    }
}
