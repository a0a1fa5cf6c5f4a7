/*
 * Robolectric tests of the account screens against the ApiServer that TestMyApp starts: login with
 * its field checks, access token renewal and a refused renewal, logout, profile editing and
 * password change. Screens helpers open MainActivity, type into fields, and read the latest dialog
 * message or the stored token. Waits.until pumps the main looper while server replies arrive.
 * TestMyApp.server() gives the shared server, whose expireAccessTokens makes the app take the
 * renewal path.
 */
package ru.synovia.urait.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import ru.synovia.urait.MainActivity;
import ru.synovia.urait.R;
import ru.synovia.urait.Screens;
import ru.synovia.urait.Waits;
import ru.synovia.urait.api.ProfileApi;
import ru.synovia.urait.core.ICallBackTApi;
import ru.synovia.urait.core.RequestException;
import ru.synovia.urait.core.TestMyApp;
import ru.synovia.urait.model.ProfileModel;
import ru.synovia.urait.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void loginShowsTheProfileAfterRefusingEmptyFieldsAndAWrongPassword() {
        MainActivity main = Screens.main();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_profile);
        View form = Screens.waitFor(main, AuthFragment.class).getView();

        // Both fields are empty, so the form refuses before any request is made and the toast can
        // be read right after the click.
        form.findViewById(R.id.btn_login).performClick();
        assertEquals("Введите e-mail и пароль", ShadowToast.getTextOfLatestToast());

        Screens.type(form, R.id.etxt_auth_email, "ivanov@example.ru");
        Screens.type(form, R.id.etxt_auth_password, "wrong");
        form.findViewById(R.id.btn_login).performClick();
        assertEquals("Неверный e-mail или пароль", Screens.dialogMessage());
        // An empty token shows the failed login stored nothing.
        assertEquals("", Screens.token(main));

        // Only the password is retyped; the e-mail typed earlier stays in its field.
        Screens.type(form, R.id.etxt_auth_password, "secret1");
        form.findViewById(R.id.btn_login).performClick();
        View profile = Screens.waitFor(main, ProfileFragment.class).getView();
        Waits.until("the names", () -> Screens.text(profile, R.id.txt_name).startsWith("Иванов Иван"));
        assertEquals("ivanov@example.ru", Screens.text(profile, R.id.txt_email));
        assertEquals(2, ((android.view.ViewGroup) profile.findViewById(R.id.linear)).getChildCount());
        // A successful login leaves a token that Screens.token can read.
        assertNotEquals("", Screens.token(main));
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheRequestGoesThrough() {
        MainActivity main = Screens.loggedIn("ivanov@example.ru", "secret1");
        String before = Screens.token(main);
        // From here the token saved at login is not accepted, so ProfileApi has to renew it before
        // the profile can come back.
        TestMyApp.server().expireAccessTokens();
        AtomicReference<ProfileModel> got = new AtomicReference<>();
        // Only onComplete records anything, so a failed request shows up as a timeout in the wait
        // below.
        new ProfileApi(main).request().setCallBackApi(new ICallBackTApi<ProfileModel>() {
            @Override
            public void onComplete(ProfileModel object, Context context) {
                got.set(object);
            }

            @Override
            public void onException(RequestException ex, Context context) {
            }
        }).run();
        Waits.until("the profile", () -> got.get() != null);
        assertEquals("Иван", got.get().first_name);
        // A token that differs from the one saved at login proves the request went through after a
        // renewal.
        assertNotEquals(before, Screens.token(main));
    }

    @Test
    public void aRefusedRefreshLogsOutWithCode900() {
        MainActivity main = Screens.loggedIn("ivanov@example.ru", "secret1");
        // commit writes synchronously, so the renewal triggered below reads the unknown refresh
        // token.
        Utils.getSharedPreferencesEditor(main).putString("refresh_token", "unknown").commit();
        TestMyApp.server().expireAccessTokens();
        AtomicReference<RequestException> got = new AtomicReference<>();
        new ProfileApi(main).request().setCallBackApi(new ICallBackTApi<ProfileModel>() {
            @Override
            public void onComplete(ProfileModel object, Context context) {
            }

            @Override
            public void onException(RequestException ex, Context context) {
                got.set(ex);
            }
        }).run();
        Waits.until("the refusal", () -> got.get() != null);
        // The refusal reaches onException with code 900, and the stored token is emptied, the same
        // logged-out state the logout test checks.
        assertEquals(900, got.get().code);
        assertEquals("", Screens.token(main));
    }

    @Test
    public void logoutClearsLocalDataAndShowsTheLoginForm() {
        MainActivity main = Screens.loggedIn("ivanov@example.ru", "secret1");
        Screens.current(main).getView().findViewById(R.id.btn_exit).performClick();
        // The exit button first asks for confirmation in an AlertDialog; its positive button
        // confirms.
        Waits.until("the question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(main, AuthFragment.class);
        assertEquals("", Screens.token(main));
        // The cached profile data under the first name key must be gone as well.
        assertEquals("", Utils.getSharedPreferences(main).getString("first name", ""));
    }

    @Test
    public void editingNamesRefusesMixedAlphabetsAndSavesOnTheServer() {
        MainActivity main = Screens.loggedIn("petrova@example.ru", "secret2");
        // The edit action is sent straight to the fragment's options handler, with a RoboMenuItem
        // in place of a real menu.
        Screens.current(main).onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_profile));
        EditProfileFragment edit = Screens.waitFor(main, EditProfileFragment.class);
        // A Latin first name beside the Cyrillic surname mixes alphabets, so saving is refused
        // locally with a dialog.
        Screens.type(edit.getView(), R.id.etxt_first_name, "Anna");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_profile));
        assertEquals("Имя, фамилия и отчество заполняются только русскими или только английскими буквами", Screens.dialogMessage());

        Screens.type(edit.getView(), R.id.etxt_first_name, "Мария");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_profile));
        View profile = Screens.waitFor(main, ProfileFragment.class).getView();
        // Back on the profile, the new first name shows after the surname.
        Waits.until("the new name", () -> Screens.text(profile, R.id.txt_name).startsWith("Петрова Мария"));
    }

    @Test
    public void changingThePasswordChecksTheOldOne() {
        MainActivity main = Screens.loggedIn("ivanov@example.ru", "secret1");
        Screens.current(main).getView().findViewById(R.id.btn_change_password).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        // Screens.type finds a field by id under the view it is given, so each field is reached
        // through the dialog's root view.
        Screens.type(form.findViewById(R.id.etxt_password_old).getRootView(), R.id.etxt_password_old, "bad");
        Screens.type(form.findViewById(R.id.etxt_password_old).getRootView(), R.id.etxt_password_new, "next1");
        Screens.type(form.findViewById(R.id.etxt_password_old).getRootView(), R.id.etxt_password_repeat, "next1");
        form.findViewById(R.id.btn_change).performClick();
        assertEquals("Неверный текущий пароль", Screens.dialogMessage());

        // The error dialog is dismissed so the next dialogMessage reads the answer to the retry;
        // the new password fields keep their text.
        ShadowDialog.getLatestDialog().dismiss();
        Screens.type(form.findViewById(R.id.etxt_password_old).getRootView(), R.id.etxt_password_old, "secret1");
        form.findViewById(R.id.btn_change).performClick();
        assertEquals("Пароль изменён!", Screens.dialogMessage());
        // The form stays open after a successful change.
        assertTrue(form.isShowing());
        // Nothing is kept under the password auth key after the change.
        assertFalse(Utils.getSharedPreferences(main).contains("password auth"));
    }
}
