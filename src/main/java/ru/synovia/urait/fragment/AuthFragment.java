/*
 * Takes an e-mail and password and asks AccessTokenApi to log in. On success it fetches the folder
 * tree with FoldersApi, rewrites the local folder table on a RoomThread and then replaces itself
 * with ProfileFragment. The progress layer stays up from the tap until the profile opens or the
 * login fails. A failed folder request still opens the profile, so only a failed login leaves the
 * user on this form.
 */
package ru.synovia.urait.fragment;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.List;

import ru.synovia.urait.R;
import ru.synovia.urait.api.AccessTokenApi;
import ru.synovia.urait.api.FoldersApi;
import ru.synovia.urait.core.BaseFragment;
import ru.synovia.urait.core.ICallBackTApi;
import ru.synovia.urait.core.RequestException;
import ru.synovia.urait.core.RoomThread;
import ru.synovia.urait.model.AccessTokenModel;
import ru.synovia.urait.model.FoldersModel;
import ru.synovia.urait.model.MyDatabase;

/**
 * Login by e-mail and password. On success the tokens are stored, the folder tree is loaded anew
 * for this user and the profile is shown.
 */
public class AuthFragment extends BaseFragment {

    private EditText etxtEmail;
    private EditText etxtPassword;

    @Override
    public void firstInitView() {
        etxtEmail = rootView.findViewById(R.id.etxt_auth_email);
        etxtPassword = rootView.findViewById(R.id.etxt_auth_password);
        rootView.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    /**
     * The e-mail is trimmed but the password is taken as typed, so spaces in it count. If either
     * field is empty after that, a toast is shown and no request is sent.
     */
    private void login() {
        String email = etxtEmail.getText().toString().trim();
        String password = etxtPassword.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(getContext(), "Введите e-mail и пароль", Toast.LENGTH_SHORT).show();
            return;
        }
        // The layer is hidden only in the login onException below or in showProfile. It therefore
        // blocks taps for the whole login-then-folders sequence, not just the first request.
        setProgressLayout(true);
        new AccessTokenApi(getContext()).request(email, password).setCallBackApi(new ICallBackTApi<AccessTokenModel>() {
            @Override
            public void onComplete(AccessTokenModel result, Context context) {
                // The token result is not read here; reaching onComplete is enough to move on to
                // the folder load.
                loadMyBook();
            }

            @Override
            public void onException(RequestException ex, Context context) {
                // showSimpleError shows a dialog while the activity is running and a toast
                // otherwise, so an error that arrives late is still seen.
                setProgressLayout(false);
                showSimpleError(context, ex.getMessage());
            }
        }).run();
    }

    /**
     * The tree now holds this user's folders: the stored date is dropped so the whole tree comes.
     */
    private void loadMyBook() {
        new FoldersApi(mActivity).request().clearLastTimeByUrl(true).setCallBackApi(new ICallBackTApi<FoldersModel>() {
            @Override
            public void onComplete(final FoldersModel model, Context context) {
                new RoomThread<Boolean>(mActivity, new RoomThread.Task<Boolean>() {
                    @Override
                    public Boolean inBackground(MyDatabase db) {
                        // Returning before deleteAll leaves the stored tree untouched when the
                        // response has no body.
                        if (model == null) return false;
                        // Old rows are removed first, so the table then holds only this response.
                        // Catalog folders go in as CATALOG, and the user's books as AVAILABLE when
                        // that list is present.
                        db.getFolderDao().deleteAll();
                        addToDb(db, model.catalog, FoldersModel.CATALOG);
                        if (model.my_books != null)
                            addToDb(db, model.my_books, FoldersModel.AVAILABLE);
                        return true;
                    }

                    // Walks the tree depth first. Each folder is stored with the category passed
                    // in, and then its children are stored as INNER, so only top-level rows keep
                    // CATALOG or AVAILABLE. For example, a catalog folder with two subfolders
                    // gives one CATALOG row followed by two INNER rows. hasNextLevel is true only
                    // for a non-empty items list.
                    private void addToDb(MyDatabase db, List<FoldersModel.FolderModel> folders, int category) {
                        for (FoldersModel.FolderModel folder : folders) {
                            folder.category = category;
                            folder.hasNextLevel = folder.items != null && folder.items.size() > 0;
                            db.getFolderDao().insertAll(folder);
                            if (folder.hasNextLevel)
                                addToDb(db, folder.items, FoldersModel.INNER);
                        }
                    }
                }, new RoomThread.UiCallback<Boolean>() {
                    @Override
                    public void runOnUIThread(Boolean result) {
                        showProfile();
                    }
                });
            }

            @Override
            public void onException(RequestException ex, Context context) {
                showProfile();
            }
        }).run();
    }

    private void showProfile() {
        // These callbacks can arrive after the fragment has left its activity. getBaseActivity
        // would then give null, so nothing is done.
        if (getActivity() == null) return;
        setProgressLayout(false);
        // BaseActivity turns the layout id into a string and uses it as the tag. With false no
        // back-stack entry is made, so Back from the profile does not return to this login form.
        getBaseActivity().newFragment(new ProfileFragment(), R.layout.fragment_profile, false);
    }

    @Override
    public int setLAYOUT_ID() {
        return R.layout.fragment_auth;
    }

    @Override
    public int setTitle() {
        return R.string.title_auth;
    }
}
