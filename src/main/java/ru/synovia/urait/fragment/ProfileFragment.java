/*
 * Shows the signed-in user's profile and runs the account actions. onResume checks the stored
 * access token. With a token it calls loadProfile, which either draws the name, email and
 * partner/role pairs cached in shared preferences or fetches them through ProfileApi, stores them
 * and then draws them with setDataProfile. Without a token it swaps in AuthFragment. The buttons
 * wired in firstInitView open an about screen, a change-password dialog, a chat activity and a
 * feedback email chooser, or start logout. Logout goes through LogoutApi, then cleareUserData
 * wipes preferences and loadMyBook rebuilds the stored folder table before returning to
 * AuthFragment.
 */
package ru.synovia.urait.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.jivosite.sdk.JivoActivity;

import java.util.ArrayList;
import java.util.List;

import ru.synovia.urait.R;
import ru.synovia.urait.api.FoldersApi;
import ru.synovia.urait.api.LogoutApi;
import ru.synovia.urait.api.ProfileApi;
import ru.synovia.urait.api.ResetPasswordApi;
import ru.synovia.urait.core.BaseFragment;
import ru.synovia.urait.core.ICallBackTApi;
import ru.synovia.urait.core.RequestException;
import ru.synovia.urait.core.RoomThread;
import ru.synovia.urait.model.ChangePasswordModel;
import ru.synovia.urait.model.FoldersModel;
import ru.synovia.urait.model.LogoutModel;
import ru.synovia.urait.model.MyDatabase;
import ru.synovia.urait.model.ProfileModel;
import ru.synovia.urait.utils.Utils;

import trikita.log.Log;

public class ProfileFragment extends BaseFragment {

    private TextView txt_name;
    private TextView txt_email;
    /**
     * Holds the partner and role rows, which setDataProfile removes and rebuilds on every call.
     */
    private LinearLayout linearLayout;

    /**
     * Binds views and attaches every button listener. update() calls this again, so the listeners
     * are reattached each time the fragment is updated.
     */
    @Override
    public void firstInitView() {
        linearLayout = rootView.findViewById(R.id.linear);
        txt_name = rootView.findViewById(R.id.txt_name);
        txt_email = rootView.findViewById(R.id.txt_email);
        rootView.findViewById(R.id.btn_about_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getBaseActivity().newFragment(new AboutAppFragment(), R.layout.fragment_about_app, true);
            }
        });
        rootView.findViewById(R.id.btn_change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is created and shown before its inner views get listeners.
                // alertDialog is final so that the nested callbacks can dismiss or cancel it.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = getActivity().getLayoutInflater();
                final View vv = inflater.inflate(R.layout.dialog_change_password, null);
                builder.setView(vv);
                final AlertDialog alertDialog = builder.create();
                alertDialog.show();
                final EditText pswrOld = vv.findViewById(R.id.etxt_password_old);

                vv.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hides the keyboard through the old-password field's window token before
                        // cancelling, so the keyboard does not stay up after the dialog closes.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(pswrOld.getWindowToken(), 0);
                        alertDialog.cancel();
                    }
                });
                // Opens the keyboard on the old-password field after 200 ms, which gives the
                // just-shown dialog time to attach and lay out the field first.
                pswrOld.postDelayed(new Runnable() {
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(pswrOld, 0);
                    }
                }, 200);

                vv.findViewById(R.id.btn_change).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the new and repeat fields are checked for emptiness. The old
                        // password is sent exactly as typed, and the two new values are not
                        // compared with each other here.
                        final EditText pswrNew = vv.findViewById(R.id.etxt_password_new);
                        final EditText pswrRepeat = vv.findViewById(R.id.etxt_password_repeat);
                        if(pswrNew.getText().toString().isEmpty() || pswrRepeat.getText().toString().isEmpty()){
                            Toast.makeText(getContext(), "Пароль не может быть пустым!", Toast.LENGTH_SHORT).show();
                        }else{
                            // Sends the old, new and repeat values in that order. The outcome
                            // arrives through ICallBackTApi as either onComplete or onException.
                            new ResetPasswordApi(getContext()).request(pswrOld.getText().toString(), pswrNew.getText().toString(), pswrRepeat.getText().toString())
                                    .setCallBackApi(new ICallBackTApi<ChangePasswordModel>() {
                                        @Override
                                        public void onComplete(ChangePasswordModel model, Context context) {
                                            // Code 0 is treated as success. No password is kept on
                                            // the device: a copy left under "password auth" is
                                            // removed with commit() before the confirmation appears.
                                            if(model.code == 0){
                                                Utils.getSharedPreferencesEditor(context)
                                                        .remove("password auth")
                                                        .commit();
                                                // The OK button dismisses both this confirmation and
                                                // the change-password dialog underneath it.
                                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                                builder.setMessage("Пароль изменён!")
                                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                dialog.dismiss();
                                                                alertDialog.dismiss();
                                                            }
                                                        });
                                                builder.create().show();
                                            }else showSimpleError(model.result);
                                        }

                                        @Override
                                        public void onException(RequestException ex, Context context) {
                                            // On failure only the error is shown, and the
                                            // change-password dialog stays open so the user can
                                            // try again.
                                            showSimpleError(context, ex.getMessage());
                                        }
                                    }).run();
                        }
                    }
                });
            }
        });
        rootView.findViewById(R.id.btn_jivosite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the chat screen provided by the Jivo SDK.
                final Intent jivoActivity = new Intent(getBaseActivity(), JivoActivity.class);
                startActivity(jivoActivity);
            }
        });
        rootView.findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logout needs confirmation. Only the "Да" button sends the request; "Отмена" does
                // nothing beyond the dialog's default dismissal.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Вы действительно хотите выйти?")
                        .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The progress overlay turns on before the request. Every failure
                                // branch turns it off, but the success branch leaves it on while
                                // cleareUserData and loadMyBook run.
                                setProgressLayout(true);
                                new LogoutApi(getContext()).request()
                                        .setCallBackApi(new ICallBackTApi<LogoutModel>() {
                                            @Override
                                            public void onComplete(LogoutModel model, Context context) {
                                                // Success needs both code 0 and a result of exactly
                                                // "Ok". Anything else, for example code 0 with
                                                // result "Fail", shows "0 Fail" and keeps the local
                                                // session.
                                                if (model.code == 0 && model.result.equals("Ok")) {
                                                    cleareUserData(context);
                                                } else {
                                                    setProgressLayout(false);
                                                    showSimpleError(model.code + " " + model.result);
                                                }
                                            }

                                            @Override
                                            public void onException(RequestException ex, Context context) {
                                                setProgressLayout(false);
                                                // Without internet nothing is shown and
                                                // local data is kept. Any other failure still wipes
                                                // local data, so the user is logged out locally even
                                                // when the server call failed.
                                                if (ex.code != RequestException.CODE_ERROR_NO_INTERNET) {
                                                    showSimpleError(context, ex.getMessage());
                                                    cleareUserData(context);
                                                }
                                            }
                                        }).run();
                            }
                        })
                        .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.create().show();
            }
        });
        rootView.findViewById(R.id.btn_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A mailto URI with ACTION_SENDTO limits the targets to email apps. The address
                // comes from the email_feedback string, and the subject and body start empty.
                Intent send = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", getString(R.string.email_feedback), null));
                send.putExtra(Intent.EXTRA_SUBJECT, "");
                send.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(send, "Отправить Email..."));
            }
        });
    }

    /**
     * clear() drops every key, including access_token and the cached profile and roles. apply()
     * updates the in-memory preferences at once, so a later onResume already sees an empty token.
     */
    private void cleareUserData(Context context) {
        Utils.getSharedPreferencesEditor(context).clear().apply();
        loadMyBook();
    }

    /**
     * Requests the folder tree again. On success it replaces every stored folder row in Room on a
     * background thread, then opens AuthFragment on the UI thread.
     */
    private void loadMyBook(){
        new FoldersApi(mActivity).request().clearLastTimeByUrl(true)
               .setCallBackApi(new ICallBackTApi<FoldersModel>() {
                    @Override
                    public void onComplete(final FoldersModel model, Context context) {
                        new RoomThread<>(mActivity, new RoomThread.Task<FoldersModel>() {

                                    @Override
                                    public FoldersModel inBackground(MyDatabase myDatabase) {
                                        // A null model leaves the table untouched, but the UI
                                        // callback still runs and AuthFragment still opens.
                                        if (model == null) return null;
                                        // Old rows are deleted before inserting so that previous
                                        // folders do not mix with the new tree.
                                        myDatabase.getFolderDao().deleteAll();
                                        // Top-level catalog folders get category 0 and top-level
                                        // my_books folders get category 1. my_books is skipped
                                        // when absent, and every nested level gets category 3.
                                        addToDb(myDatabase, model.catalog, 0);
                                        if (model.my_books != null) {
                                            addToDb(myDatabase, model.my_books, 1);
                                        }
                                        return null;
                                    }

                                    // Walks depth-first and inserts each parent before its
                                    // children. For example, catalog folder A with child B stores
                                    // A as category 0 with hasNextLevel true, then B as category
                                    // 3. hasNextLevel is set only for a non-empty items list;
                                    // otherwise it keeps the value it came with.
                                    private void addToDb(MyDatabase myDatabase, List<FoldersModel.FolderModel> folders, int category) {
                                        for (FoldersModel.FolderModel folderModel : folders) {
                                            folderModel.category = category;
                                            if (folderModel.items != null && folderModel.items.size() > 0) {
                                                folderModel.hasNextLevel = true;
                                            }
                                            myDatabase.getFolderDao().insertAll(folderModel);
                                            if (folderModel.items != null && folderModel.items.size() > 0) {
                                                addToDb(myDatabase, folderModel.items, 3);
                                            }
                                        }
                                    }
                                }
                                , new RoomThread.UiCallback<FoldersModel>() {
                                    @Override
                                    public void runOnUIThread(FoldersModel list) {
                                        // The list argument is ignored. AuthFragment replaces this
                                        // screen without a back-stack entry (false).
                                        getBaseActivity().newFragment(new AuthFragment(), R.layout.fragment_auth, false);
                                    }
                                });
                    }

                    // Preferences are already cleared at this point. The error is shown, the
                    // overlay is hidden and update() rebinds the screen.
                    @Override
                    public void onException(RequestException ex, Context context) {
                        showSimpleError(ex.getMessage());
                        setProgressLayout(false);
                        update();
                    }
                }).run();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A missing token reads as "", which has length 0 and leads to AuthFragment. Any non-empty
        // token loads the profile.
        if (!(Utils.getSharedPreferences(getContext()).getString("access_token", "").length() == 0)) {
            loadProfile();
        } else {
            getBaseActivity().newFragment(new AuthFragment(), R.layout.fragment_auth, false);
        }
    }

    @Override
    public int setTitle() {
        return R.string.title_profile;
    }

    @Override
    public int setLAYOUT_ID() {
        return R.layout.fragment_profile;
    }

    @Override
    public void update() {
        super.update();
        firstInitView();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.profile, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Edit opens EditProfileFragment with a back-stack entry and reports the item as handled.
        // Any other item returns false.
        Log.d(item.getItemId());
        switch (item.getItemId()) {
            case R.id.action_edit_profile:
                Log.d("PATRONYMIC", Utils.getSharedPreferences(getContext()).getString("patronymic", ""));
                getBaseActivity().newFragment(EditProfileFragment.newInstance(), R.layout.fragment_edit_profile, true);
                return true;
        }
        return false;
    }

    private void loadProfile() {
        // Any one non-empty key among first name, last name, patronymic and "email auht" makes the
        // cached branch win, even if the others are empty.
        Log.d("PATRONYMIC loadProfile", Utils.getSharedPreferences(getContext()).getString("patronymic", ""));
        // The profile is requested from the server only when nothing is cached locally
        if (!((Utils.getSharedPreferences(getContext()).getString("first name", "").length()) <= 0 &&
                ((Utils.getSharedPreferences(getContext()).getString("last name", "").length()) <= 0) &&
                ((Utils.getSharedPreferences(getContext()).getString("patronymic", "").length()) <= 0) &&
                ((Utils.getSharedPreferences(getContext()).getString("email auht", "").length()) <= 0))) {
            setDataProfile(getContext());
            Log.d("PATRONYMIC loadProfile getSharedPreferences");
        } else {
            setProgressLayout(true);
            Log.d("PATRONYMIC loadProfile api");
            new ProfileApi(getContext()).request().setCallBackApi(new ICallBackTApi<ProfileModel>() {
                @Override
                public void onComplete(ProfileModel model, Context context) {
                    // Both a null patronymic and the literal text "null" become "", so the name
                    // line never shows "null".
                    if (model.patronymic == null) {
                        model.patronymic = "";
                    }
                    if(model.patronymic.equals("null")){
                        model.patronymic = "";
                    }
                    Utils.getSharedPreferencesEditor(context).putString("last name", model.last_name)
                            .putString("first name", model.first_name)
                            .putString("patronymic", model.patronymic)
                            .putString("email auht", model.email)
                            .apply();
                    // Roles are stored under indexed keys, with the count under
                    // partner_name_size_. For example, two roles give partner_name_0, role_name_0,
                    // partner_name_1 and role_name_1 with a size of 2. Each pair is written
                    // synchronously with commit(). setDataProfile reads back only as many indices
                    // as the stored size.
                    ArrayList<String> partner_name = new ArrayList<>();
                    ArrayList<String> role_name = new ArrayList<>();
                    for (int i = 0; i < model.roles.size(); i++) {
                        partner_name.add(model.roles.get(i).partner_name);
                        role_name.add(model.roles.get(i).role_name);
                        Utils.getSharedPreferencesEditor(context).putString("partner_name_" + i, partner_name.get(i))
                                .putString("role_name_" + i, role_name.get(i))
                                .commit();
                    }
                    Utils.getSharedPreferencesEditor(context).putInt("partner_name_size_", partner_name.size()).commit();
                    setDataProfile(context);
                }

                @Override
                public void onException(RequestException ex, Context context) {
                    // Hides the overlay. A no-internet failure stays silent and leaves the screen
                    // as it was.
                    setProgressLayout(false);
                    if (ex.code != RequestException.CODE_ERROR_NO_INTERNET) {
                        showSimpleError(context, ex.getMessage());
                    }
                }
            }).run();
        }
    }
    /**
     * Builds the name line as last, first and patronymic joined by single spaces, so empty parts
     * leave extra spaces. setProgressLayout(false) is reached on both the normal and the caught
     * path.
     */
    private void setDataProfile(Context context) {
        try {
            txt_name.setText(Utils.getSharedPreferences(context).getString("last name", "") + " " +
                    Utils.getSharedPreferences(context).getString("first name", "")+ " " +
                    Utils.getSharedPreferences(context).getString("patronymic", ""));
            txt_email.setText(Utils.getSharedPreferences(context).getString("email auht", ""));
            // Clearing first keeps repeated calls from duplicating the role rows.
            linearLayout.removeAllViews();
            int partner_name_size = Utils.getSharedPreferences(context).getInt("partner_name_size_", 0);
            // Row 0 holds partner names and row 1 holds role names. A size of 0 gives empty arrays
            // and skips the loop, so only the name and email show.
            String myArray[][] = new String[2][partner_name_size];
            for (int i = 0; i < partner_name_size; i++) {
                myArray[0][i] = Utils.getSharedPreferences(context).getString("partner_name_" + i, "");
                myArray[1][i] = Utils.getSharedPreferences(context).getString("role_name_" + i, "");
                TextView txt_partner_name = new TextView(context);
                txt_partner_name.setText(myArray[0][i]);
                txt_partner_name.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Partner rows use color textview1 and role rows use textview2 plus padding.
                // setTextSize(16) is in sp, while setPadding takes raw pixels.
                txt_partner_name.setTextColor(this.getResources().getColor(R.color.textview1));
                txt_partner_name.setTextSize(16);
                txt_partner_name.setGravity(Gravity.CENTER_HORIZONTAL);
                linearLayout.addView(txt_partner_name);
                TextView txt_role_name = new TextView(context);
                txt_role_name.setText(myArray[1][i]);
                txt_role_name.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                txt_role_name.setTextColor(this.getResources().getColor(R.color.textview2));
                txt_role_name.setTextSize(16);
                txt_role_name.setPadding(16, 20, 16, 20);
                txt_role_name.setGravity(Gravity.CENTER_HORIZONTAL);
                linearLayout.addView(txt_role_name);
            }
            setProgressLayout(false);
        }catch (IllegalStateException e){
            setProgressLayout(false);
        }
    }
}
