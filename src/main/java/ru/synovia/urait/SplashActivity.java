/*
 * Startup screen that fetches the folder tree, replaces the stored folders with it and then
 * fetches the profile before opening MainActivity. Folders are saved in a RoomThread task whose UI
 * callback starts `loadProfile`. The profile handler writes names and roles to shared preferences
 * and then calls `startMainActivity`. That method opens MainActivity only once
 * `countFinishRequest` reaches `coutnRequest`, which `onCreate` sets to 1. A folder error that is
 * neither an unavailable server nor code 900 only shows a toast and leaves the splash open.
 */
package ru.synovia.urait;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

import ru.synovia.urait.api.FoldersApi;
import ru.synovia.urait.api.ProfileApi;
import ru.synovia.urait.core.BaseActivity;
import ru.synovia.urait.core.ICallBackTApi;
import ru.synovia.urait.core.RequestException;
import ru.synovia.urait.core.RoomThread;
import ru.synovia.urait.model.FoldersModel;
import ru.synovia.urait.model.MyDatabase;
import ru.synovia.urait.model.ProfileModel;
import ru.synovia.urait.utils.Utils;

import trikita.log.Log;

public class SplashActivity extends BaseActivity {


    /**
     * The number of `startMainActivity` calls needed before navigation happens.
     */
    int coutnRequest = 0;
    int countFinishRequest = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
        Amplitude.getInstance().logEvent("StartApp");

        // When the app already has a task and the launcher starts this screen again, it closes at
        // once instead of stacking a second splash over the running screens.
        if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            return;
        }


        String ACCESS_TOKEN_STRING = Utils.getSharedPreferences(SplashActivity.this).getString("access_token", "");
        if(ACCESS_TOKEN_STRING.length()>0) {
            coutnRequest = 1;
            loadFolders();
        } else {
            coutnRequest = 1;
            loadFolders();
        }
    }

    private void loadFolders() {
        new FoldersApi(this)
                .needShowAlert(false)
                .request()
                .setCallBackApi(new ICallBackTApi<FoldersModel>() {
                    @Override
                    public void onComplete(final FoldersModel result, Context context) {
                        // A null folder result skips the database and the profile request and goes
                        // straight to `startMainActivity`.
                        if (result == null)
                            startMainActivity();
                        else
                            new RoomThread<Boolean>(SplashActivity.this, new RoomThread.Task<Boolean>() {
                                @Override
                                public Boolean inBackground(MyDatabase db) {
                                    // All folders are deleted before inserting, so folders that
                                    // the server no longer returns do not remain.
                                    db.getFolderDao().deleteAll();
                                    // Categories tag each folder's origin: 0 for the catalog, 1
                                    // for `my_books`, and 3 for every nested folder at any depth.
                                    addToDb(db, result.catalog, 0);
                                    if (result.my_books != null) {
                                        Log.d("avalibale", result.my_books);
                                        addToDb(db, result.my_books, 1);
                                    }
                                    return true;
                                }

                                // For example, catalog folder A with child B inserts A with
                                // category 0 and `hasNextLevel` true, then B with category 3.
                                private void addToDb(MyDatabase db, List<FoldersModel.FolderModel> catalog, int cat) {
                                    for (FoldersModel.FolderModel folderModel : catalog) {
                                        folderModel.category = cat;

                                        if (folderModel.items != null && folderModel.items.size() > 0)
                                            folderModel.hasNextLevel = true;

                                        // Each parent is inserted before its children, since the
                                        // recursion follows the insert.
                                        db.getFolderDao().insertAll(folderModel);

                                        if (folderModel.items != null && folderModel.items.size() > 0)
                                            addToDb(db, folderModel.items, 3);


                                    }
                                }
                            }, new RoomThread.UiCallback<Boolean>() {
                                @Override
                                public void runOnUIThread(Boolean result) {
                                    // False shows an error toast and neither the profile request
                                    // nor navigation follows.
                                    if (result)
                                        loadProfile();
                                    else
                                        Toast.makeText(SplashActivity.this, "Ошибка", Toast.LENGTH_SHORT).show();
                                }
                            });
                    }

                    @Override
                    public void onException(RequestException ex, Context context) {

                        // Server unavailability or code 900 still leads to MainActivity; other
                        // errors stop on the splash with the message.
                        if (ex.serverIsNotAvailable || ex.code == 900)
                            startMainActivity();
                        else
                            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }).run();
    }


    private void startMainActivity() {

        // The counter grows on every call because the increment is inside the log arguments. With
        // `coutnRequest` at 1, the first call navigates and any later call does not.
        Log.d("BaseApi startMainActivity", ++countFinishRequest, coutnRequest);
        if (countFinishRequest == coutnRequest) {
            Intent i = new Intent(SplashActivity.this, MainActivity.class);
            i.putExtra("start", true);
            startActivity(i);
            finish();
        }

    }

    private void loadProfile() {

        new ProfileApi(getBaseContext()).request().setCallBackApi(new ICallBackTApi<ProfileModel>() {
            @Override
            public void onComplete(ProfileModel result, Context context) {


                // These keys, including `email auht` with its spaces, must be read back exactly as
                // written.
                Utils.getSharedPreferencesEditor(context)
                        .putString("last name", result.last_name)
                        .putString("first name", result.first_name)
                        .putString("patronymic", result.patronymic)
                        .putString("email auht", result.email)
                        .commit();
                //изведения ролей
                ArrayList<String> Partner_Names = new ArrayList<>();
                ArrayList<String> Role_Names = new ArrayList<>();
                // Role i is stored as `partner_name_i` and `role_name_i`, for example two roles
                // give indices 0 and 1. Keys past the new count left by an earlier run stay, so
                // readers should go only up to `partner_name_size_`.
                for (int i = 0; i < result.roles.size(); i++) {
                    Partner_Names.add(result.roles.get(i).partner_name);
                    Role_Names.add(result.roles.get(i).role_name);
                    Utils.getSharedPreferencesEditor(context).putString("partner_name_" + i, Partner_Names.get(i))
                            .putString("role_name_" + i, Role_Names.get(i))
                            .commit();

                }
                // The count written here, for example 2 for two roles, is the bound for reading
                // the indexed keys.
                Utils.getSharedPreferencesEditor(context).putInt("partner_name_size_", Partner_Names.size())
                        .commit();

                startMainActivity();
            }

            @Override
            public void onException(RequestException ex, Context context) {
                // A failed profile request still opens MainActivity and leaves the previously
                // stored names and roles as they were.
                Log.d("ProfileApi", ex);
                startMainActivity();
            }
        }).run();

    }


}
