package ru.synovia.urait.core;

import android.app.Activity;

import java.lang.ref.WeakReference;

import ru.synovia.urait.model.MyDatabase;

import trikita.log.Log;

/**
 * Runs a database task on a new thread. getDB() needs MyApp.onCreate to have run first.
 */
public class RoomThread<T> {
    /**
     * Fire-and-forget. The task's result is ignored.
     */
    public RoomThread(final TT<T> thread) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MyDatabase database = getDB();
                thread.someThing(database);
            }
        }).start();
    }

    public RoomThread(final Activity activity, final TT<T> thread, final TTT<T> ui) {
        // A weak reference, so the running thread does not keep the activity alive.
        mActivity = new WeakReference<>(activity);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Skips the query if the activity is already gone. It checks again before posting
                // the result.
                if (mActivity.get() != null) {
                    MyDatabase database = getDB();
                    final T q = thread.someThing(database);
                    final Activity activity = mActivity.get();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Errors thrown by the UI callback are logged, not rethrown.
                                try {
                                    ui.runOnUIThread(q);
                                } catch (Exception e) {
                                    Log.e(e);
                                }
                            }
                        });
                    }
                }
            }
        }).start();
    }

    private MyDatabase getDB() {
        return MyApp.getDB();
    }

    private WeakReference<Activity> mActivity = null;

    public interface TT<T> {
        T someThing(MyDatabase database);
    }

    public interface TTT<T> {
        void runOnUIThread(T result);
    }
}
