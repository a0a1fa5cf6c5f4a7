/*
 * Lets the user edit last name, first name and patronymic, prefilled from values cached in shared
 * preferences, and save them to the server. Saving starts from the options menu. Input is
 * validated first. Then updateProfile sends the names, and on a zero result code loadProfile
 * fetches the whole profile, rewrites the same preference keys that firstInitView reads, and
 * closes the screen. The email field is only filled from the cache and is not sent. Both network
 * callbacks check getActivity before navigating back, because a reply may arrive after the
 * fragment has left its activity.
 */
package ru.synovia.urait.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import ru.synovia.urait.R;
import ru.synovia.urait.api.ProfileApi;
import ru.synovia.urait.api.ProfileUpdateApi;
import ru.synovia.urait.core.BaseFragment;
import ru.synovia.urait.core.ICallBackTApi;
import ru.synovia.urait.core.RequestException;
import ru.synovia.urait.model.ProfileModel;
import ru.synovia.urait.model.ProfileUpdateModel;
import ru.synovia.urait.utils.Utils;

import trikita.log.Log;

public class EditProfileFragment extends BaseFragment {

    private static final String ARG_PARAM1 = "param1";

    private EditText etxt_last_name;
    private EditText etxt_first_name;
    private EditText etxt_patronymic;
    private EditText etxt_email;

    /**
     * Holds the last profile returned by the server; it is assigned only in loadProfile's success
     * callback.
     */
    private ProfileModel profileModel;
    public EditProfileFragment() {
    }

    public static EditProfileFragment newInstance() {
        EditProfileFragment fragment = new EditProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void firstInitView() {
        etxt_last_name = rootView.findViewById(R.id.etxt_last_name);
        etxt_first_name = rootView.findViewById(R.id.etxt_first_name);
        etxt_patronymic = rootView.findViewById(R.id.etxt_patronymic);
        etxt_email = rootView.findViewById(R.id.etxt_email);
        Log.d("PATRONYMIC SharedPreferences",Utils.getSharedPreferences(getContext()).getString("patronymic", ""));
        // Fields are read from the keys that loadProfile writes. A missing key gives an empty
        // field, which the save check accepts only for the patronymic.
        etxt_last_name.setText(Utils.getSharedPreferences(getContext()).getString("last name", ""));
        etxt_first_name.setText(Utils.getSharedPreferences(getContext()).getString("first name", ""));
        etxt_patronymic.setText(Utils.getSharedPreferences(getContext()).getString("patronymic", ""));
        etxt_email.setText(Utils.getSharedPreferences(getContext()).getString("email auht", ""));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.profile_edit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(item.getItemId());
        // Only the save action is handled here. Returning true when a check fails marks the click
        // as consumed without sending anything.
        if (item.getItemId() == R.id.action_save_profile) {
            //Валідація фільтрів на заповнення одживою з мов - англ, рос
            if (!etxt_last_name.getText().toString().trim().matches("^[a-zA-Z]+$|^$") || !etxt_first_name.getText().toString().trim().matches("^[a-zA-Z]+$|^$") || !etxt_patronymic.getText().toString().trim().matches("^[a-zA-Z]+$|^$")) {
                // This is reached when some field holds non-Latin text. Saving goes on only if
                // every field is Cyrillic (including ё and Ё) or empty, so mixed alphabets fail.
                // Example: last name "Ivanov" with first name "Иван" fails the Latin test on the
                // first name and the Cyrillic test on the last name, so the alert appears. Empty
                // fields pass both patterns through the ^$ alternative and are caught by the
                // emptiness check below.
                if (etxt_last_name.getText().toString().trim().matches("^[а-яА-Я\u0451\u0401]+$|^$") && etxt_first_name.getText().toString().trim().matches("^[а-яА-Я\u0451\u0401]+$|^$") && etxt_patronymic.getText().toString().trim().matches("^[а-яА-Я\u0451\u0401]+$|^$")){
                    //do nothing
                } else {
                    (new AlertDialog.Builder(getContext()))
                            .setMessage("Имя, фамилия и отчество заполняются только русскими или только английскими буквами")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create().show();
                    // Returning here stops updateProfile from sending the rejected names; the
                    // dialog's button only dismisses it.
                    return true;
                }
            }

            // The patronymic may stay empty, but last and first name must be non-empty after
            // trimming.
            if (etxt_last_name.getText().toString().trim().equals("") || etxt_first_name.getText().toString().trim().equals("")) {
                Toast.makeText(getContext(), "Введите Фамилию и Имя", Toast.LENGTH_SHORT).show();
                return true;
            }

            updateProfile();
        }
        return false;
    }


    //update profile
    private void updateProfile() {
        // The progress layout is switched off here only on the failure paths; on success, control
        // passes on to loadProfile.
        setProgressLayout(true);

        Log.d("PATRONYMIC updateProfile",etxt_patronymic.getText().toString());
        // The arguments go in first-name, last-name, patronymic order, each trimmed the same way
        // as in validation.
        new ProfileUpdateApi(getContext()).request(
                etxt_first_name.getText().toString().trim(),
                etxt_last_name.getText().toString().trim(),
                etxt_patronymic.getText().toString().trim())
                .setCallBackApi(new ICallBackTApi<ProfileUpdateModel>() {
                    @Override
                    public void onComplete(ProfileUpdateModel result, Context context) {
                        // A code of 0 is treated as success and triggers a full profile reload.
                        // Any other code is shown together with the returned result text, and the
                        // screen stays open.
                        if (result.code == 0) {
                            loadProfile();
                        } else {
                            setProgressLayout(false);
                            showSimpleError(result.code + " " + result.result);
                        }
                    }

                    @Override
                    public void onException(RequestException e, Context context) {
                        setProgressLayout(false);
                        // On a request failure the screen is closed first, unless it has already
                        // left its activity, and the error is then shown through the passed context.
                        if (getActivity() != null) {
                            getBaseActivity().backFragmet();
                        }
                        showSimpleError(context, e.getMessage());
                    }
                }).run();
    }


    private void loadProfile() {
        ProfileApi profileApi = new ProfileApi(getContext());
        ICallBackTApi callBackApi = new ICallBackTApi<ProfileModel>() {

            @Override
            public void onComplete(ProfileModel result, Context context) {
                // Rewriting these four keys means the next firstInitView shows the values the
                // server now holds.
                profileModel = result;
                Utils.getSharedPreferencesEditor(context)
                        .putString("last name", profileModel.last_name)
                        .putString("first name", profileModel.first_name)
                        .putString("patronymic", profileModel.patronymic)
                        .putString("email auht", profileModel.email)
                        .commit();
                Log.d("PATRONYMIC loadProfile",profileModel.patronymic);

                // Roles are stored as indexed preference keys plus a count. For example, two roles
                // give partner_name_0, role_name_0, partner_name_1, role_name_1 and
                // partner_name_size_ = 2.
                ArrayList<String> partnet_name = new ArrayList<>();
                ArrayList<String> role_name = new ArrayList<>();

                for (int i = 0; i < profileModel.roles.size(); i++) {
                    partnet_name.add(profileModel.roles.get(i).partner_name);
                    role_name.add(profileModel.roles.get(i).role_name);

                    Utils.getSharedPreferencesEditor(context)
                            .putString("partner_name_" + i, partnet_name.get(i))
                            .putString("role_name_" + i, role_name.get(i))
                            .commit();
                }

                Utils.getSharedPreferencesEditor(context)
                        .putInt("partner_name_size_", partnet_name.size())
                        .commit();

                // The screen closes only after the cache is written. Navigation is skipped when
                // the fragment no longer has an activity.
                if (getActivity() != null) {
                    getBaseActivity().backFragmet();
                }
            }

            @Override
            public void onException(RequestException e, Context context) {
                // On failure the screen still closes. The error is shown through the callback's
                // context, since the fragment may already be detached.
                if (getActivity() != null) {
                    getBaseActivity().backFragmet();
                }
                showSimpleError(context, e.getMessage());
            }
        };
        profileApi.request().setCallBackApi(callBackApi).run();
    }

    @Override
    public int setLAYOUT_ID() {
        return R.layout.fragment_edit_profile;
    }

    @Override
    public int setTitle() {
        return R.string.title_edit_profile;
    }
}
