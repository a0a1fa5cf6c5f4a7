/*
 * Runs a database task on a new background thread that the constructor starts at once, optionally
 * passing the result to an Activity's UI thread. The one-argument form discards the task's result.
 * The three-argument form holds the Activity through a WeakReference, skips the task if the
 * Activity is already gone, and posts the result only while the Activity is still reachable.
 * Exceptions from the UI callback are logged instead of thrown.
 */
package ru.synovia.urait.core;

import android.app.Activity;

import java.lang.ref.WeakReference;

import ru.synovia.urait.model.MyDatabase;

import trikita.log.Log;

public class RoomThread<T> {
    public RoomThread(final Task<T> task) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MyDatabase database = getDB();
                task.inBackground(database);
            }
        }).start();
    }

    public RoomThread(final Activity activity, final Task<T> task, final UiCallback<T> ui) {
        mActivity = new WeakReference<>(activity);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mActivity.get() != null) {
                    MyDatabase database = getDB();
                    final T q = task.inBackground(database);
                    final Activity activity = mActivity.get();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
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

    /**
     * Field initializers run before the constructor body, so this null never overwrites the
     * reference set in the three-argument constructor.
     */
    private WeakReference<Activity> mActivity = null;

    public interface Task<T> {
        T inBackground(MyDatabase database);
    }

    public interface UiCallback<T> {
        void runOnUIThread(T result);
    }
}
