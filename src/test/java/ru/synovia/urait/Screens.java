/*
 * Static helpers the tests use to start the app, log in, find and wait for the current fragment,
 * tap list rows, type and read text, and read dialog messages. Waiting goes through Waits.until
 * with a label and a condition. started passes through SplashActivity and builds MainActivity from
 * the intent the splash started, while main builds MainActivity directly; loggedIn starts from
 * main and goes through the profile tab.
 */
package ru.synovia.urait;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ru.synovia.urait.utils.Utils;

/** Drives the app's screens as a user would. */
public final class Screens {
    private Screens() {
    }

    /**
     * Builds MainActivity directly, so nothing the splash does has run first.
     */
    public static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The splash loads the folder tree, then My books shows. */
    public static MainActivity started() {
        org.robolectric.android.controller.ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                new android.content.Intent(android.content.Intent.ACTION_MAIN).addCategory(android.content.Intent.CATEGORY_LAUNCHER)).setup();
        // Once the splash has queued its next activity, MainActivity is built from that very
        // intent so its extras carry over.
        Waits.until("MainActivity", () -> org.robolectric.Shadows.shadowOf(splash.get()).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(MainActivity.class, org.robolectric.Shadows.shadowOf(splash.get()).getNextStartedActivity()).setup().get();
    }

    /** Types a query into a floating search bar and presses the keyboard's search key (its key listener acts on one event). */
    public static void search(View searchView, String query) {
        EditText input = searchView.findViewById(R.id.search_bar_text);
        input.setText(query);
        input.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
    }

    /** Taps the row of a list whose text is the given one. */
    public static void tapRow(View root, int listId, String text) {
        androidx.recyclerview.widget.RecyclerView list = root.findViewById(listId);
        // row is evaluated twice, in the wait and again for the click, both times over the rows
        // currently laid out.
        Waits.until("row " + text, () -> row(list, text) != null);
        row(list, text).performClick();
    }

    /**
     * Looks only at laid-out children. A row is matched by its title view, or by folder_title when
     * it has none; null when nothing matches.
     */
    static View row(androidx.recyclerview.widget.RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.title) != null ? row.findViewById(R.id.title) : row.findViewById(R.id.folder_title);
            if (title != null && title.getText().toString().equals(text)) return row;
        }
        return null;
    }

    public static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public static <T extends Fragment> T waitFor(MainActivity main, Class<T> type) {
        // Needs both the right class and the resumed state, so a fragment still being added does
        // not count.
        Waits.until(type.getSimpleName(), () -> type.isInstance(current(main)) && current(main).isResumed());
        return type.cast(current(main));
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The message of the newest dialog, once one with a message is shown. */
    public static String dialogMessage() {
        // Dialogs without a message view do not count, so the method waits past them.
        Waits.until("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    public static String token(MainActivity main) {
        return Utils.getSharedPreferences(main).getString("access_token", "");
    }

    /** Logs in through the login form and waits for the profile. */
    public static MainActivity loggedIn(String email, String password) {
        MainActivity main = main();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_profile);
        View form = waitFor(main, ru.synovia.urait.fragment.AuthFragment.class).getView();
        type(form, R.id.etxt_auth_email, email);
        type(form, R.id.etxt_auth_password, password);
        form.findViewById(R.id.btn_login).performClick();
        View profile = waitFor(main, ru.synovia.urait.fragment.ProfileFragment.class).getView();
        // The profile counts as loaded once the name is not blank.
        Waits.until("the profile", () -> !text(profile, R.id.txt_name).trim().isEmpty());
        return main;
    }
}
