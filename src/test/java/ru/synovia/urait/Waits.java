/*
 * Helpers that block a test on asynchronous app work: until pumps Robolectric's main looper and
 * polls a condition, and db runs a Room query on a worker thread and returns its result.
 */
package ru.synovia.urait;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import ru.synovia.urait.core.MyApp;
import ru.synovia.urait.model.MyDatabase;

/** Runs the main looper until the app's network and database work has delivered. */
public final class Waits {
    private Waits() {
    }

    /** A database query off the main thread, as Room requires. */
    public static <T> T db(Function<MyDatabase, T> query) {
        try {
            // get blocks until the query ends; a query failure arrives wrapped in an
            // ExecutionException.
            return Executors.newSingleThreadExecutor().submit(() -> query.apply(MyApp.getDB())).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void until(String what, BooleanSupplier done) {
        // Fifteen seconds of wall time; each pass first idles the looper so posted callbacks have
        // run before the condition is read.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out waiting for " + what);
    }
}
