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

    public static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public static <T extends Fragment> T waitFor(MainActivity main, Class<T> type) {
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
        waitFor(main, ru.synovia.urait.fragment.ProfileFragment.class);
        return main;
    }
}
