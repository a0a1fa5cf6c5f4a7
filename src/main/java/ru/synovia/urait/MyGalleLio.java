/*
 * Opens a downloaded book file, first asking the server whether a newer file exists when the user
 * is signed in. The content id is cut from the file name, the stored book record is looked up in a
 * RoomThread task, and then either `checkNewBook` or `GalleLio.openBook` runs. If `contents` is
 * non-empty, a dialog offers the update. Accepting shows `progressDialog`, registers
 * `broadcastReceiver` and starts `DownloadService` with only the content id, which makes it an
 * update download. No response, a non-200 code, bad JSON, cancel or a hidden dialog each open the
 * existing file instead.
 */
package ru.synovia.urait;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gallelio.ui.folio.core.BaseApi;
import com.gallelio.util.GalleLio;
import com.gallelio.util.Utils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.synovia.urait.core.RoomThread;
import ru.synovia.urait.model.DownloadedBookModel;
import ru.synovia.urait.model.MyDatabase;

import trikita.log.Log;

public class MyGalleLio {

    private Context context;
    private ProgressDialog progressDialog;

    /**
     * Reacts only to update downloads. On the progress-100 message it closes the progress dialog,
     * unregisters itself and opens the new file; on -1, a failed update, it does the same with the
     * file that stayed on the device, at its saved place.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only `message_progress_update` is registered for this receiver, so full-download
            // messages on `message_progress` never reach it.
            if (intent.getAction().equals("message_progress_update")) {
                Download download = intent.getParcelableExtra("download");
                Log.d(String.format("Downloaded (%d/%d) MB", download.getCurrentFileSize(), download.getTotalFileSize()));
                // Periodic messages carry a percentage that is not treated as final;
                // `onDownloadComplete` sends 100 and a failed update sends -1, and either one ends
                // the wait.
                if (download.getProgress() == 100 || download.getProgress() < 0) {
                    // `progressDialog` was set in the update button's click handler, which always
                    // runs before the download that sends these messages is started.
                    progressDialog.dismiss();
                    unregisterReceiver();
                    // The second argument is true only for a finished download, so `GalleLio` is
                    // told whether the file is new or the old one kept after a failure.
                    new GalleLio(context)
                            .openBook(download.getFilePath(), download.getProgress() == 100);
                }
            }
        }
    };

    public MyGalleLio(Context context) {
        this.context = context;
    }

    public void openBook(final String assetOrSdcardPath) {

        File filebook = new File(assetOrSdcardPath);

        Log.d("filebook.exists()", filebook.exists());

        // A missing file opens nothing and shows no message.
        if (!filebook.exists())
            return;

        // For example, `.../files/12345.epub` gives `12345`. This matches the `<contentId>.epub`
        // name that `DownloadService` writes.
        final String contentId = filebook.getName().split("\\.")[0];

        Log.d("contentId", contentId);

        // Only the background task is given and it returns null, so no UI callback follows. The
        // update check or opening starts from inside `inBackground`.
        new RoomThread<DownloadedBookModel>(new RoomThread.Task<DownloadedBookModel>() {
            @Override
            public DownloadedBookModel inBackground(MyDatabase db) {
                DownloadedBookModel bookModel = db.getDownloadedBookDao().getBook(contentId);
                Log.d("DownloadedBookModel", bookModel);
                // Without a stored record for this id the book is not opened.
                if (bookModel != null) {
                    Log.d("ACCESS_TOKEN_STRING", Utils.getSharedPreferences(context).getString("access_token", "").length());
                    String ACCESS_TOKEN_STRING = Utils.getSharedPreferences(context).getString("access_token", "");
                    // The update check runs only when an access token is stored; a signed-out user
                    // opens the file directly.
                    if (ACCESS_TOKEN_STRING.length() > 0)
                        checkNewBook(assetOrSdcardPath, contentId, bookModel.link, bookModel.getAuthorString());
                    else
                        new GalleLio(context)
                                .openBook(assetOrSdcardPath, contentId, bookModel.link, bookModel.getAuthorString());
                }
                return null;
            }
        });
    }

    private void checkNewBook(final String assetOrSdcardPath, final String contentId, final String link, final String authorString) {

        Log.d("baseapi gallelio openBook", contentId, Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID));

        Builders.Any.B builder = Ion.with(context)
                .load("POST", BaseApi.SERVER + "epub-check-updates");
        // The 3-second limit keeps opening from waiting long on the network; a request that fails
        // or times out reaches the callback without a usable response and the book opens as it is.
        builder.setTimeout(3 * 1000);
        // A single id is sent under the array-style name `content_ids[]`.
        builder.setMultipartParameter("content_ids[]", contentId);
        builder.setMultipartParameter("device_id", Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID));
        builder.asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // Any missing response, missing headers or status other than 200 falls
                        // back to opening the current file.
                        if (result == null || result.getHeaders() == null || result.getHeaders().code() != 200) {
                            new GalleLio(context)
                                    .openBook(assetOrSdcardPath, contentId, link, authorString);
                        } else {
                            Log.d("baseapi gallelio", result.getHeaders().code(), result.getResult());

                            try {
                                JSONObject jsonObject = new JSONObject(result.getResult());
                                JSONArray contentarray = jsonObject.getJSONArray("contents");
                                // Any entry in `contents`, as in `{"contents":[...]}`, is taken to
                                // mean an update is available; an empty array opens the book
                                // unchanged.
                                if (contentarray.length() > 0) {
                                    showAlertNewBook(assetOrSdcardPath, contentId, link, authorString);
                                } else
                                    new GalleLio(context)
                                            .openBook(assetOrSdcardPath, contentId, link, authorString);

                            } catch (JSONException jsonException) {
                                // A body that is not JSON or lacks `contents` also opens the
                                // current file.
                                new GalleLio(context)
                                        .openBook(assetOrSdcardPath, contentId, link, authorString);
                            }
                        }
                    }
                });
    }

    private void showAlertNewBook(final String assetOrSdcardPath, final String contentId, final String link, final String authorString) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout holds the checkbox that lets the user stop seeing this dialog for this file.
        View layout = inflater.inflate(R.layout.dialog_book_updates, null);

        final CheckBox checkBox = layout.findViewById(R.id.checkBox);

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setMessage("Доступен обновленный файл книги");
        alertDialog.setView(layout);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Обновить", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Kept in a field so the broadcast receiver can dismiss it later. It is
                // indeterminate and cannot be cancelled, so the user waits for the final message.
                progressDialog = ProgressDialog.show(context, "", "Загрузка. Пожалуйста подождите...", true);
                progressDialog.setCancelable(false);
                progressDialog.show();

                // The old file stays until the new one is whole: DownloadService then moves it in
                // under the same "<contentId>.epub" name.

                registerReceiver();
                // Passing only the content id, with no book, makes `DownloadService` run an update
                // and report on `message_progress_update`.
                Intent intent = DownloadService.getDownloadService(context, contentId);
                context.startService(intent);
            }
        });

        // Declining keeps the file on the device and opens it now.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Отменить", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                new GalleLio(context)
                        .openBook(assetOrSdcardPath, contentId, link, authorString);
            }
        });

        // The flag is false until the user ticks the checkbox, so by default the dialog shows.
        // Once ticked for this path, updates are skipped silently and the current file opens.
        if (!getDialogStatus(assetOrSdcardPath)) {
            alertDialog.show();
        } else {
            new GalleLio(context)
                    .openBook(assetOrSdcardPath, contentId, link, authorString);
        }

        // Each tick or untick is saved at once under a key for this path, which the next
        // `showAlertNewBook` call for this path reads.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (compoundButton.isChecked()) {
                    storeDialogStatus(assetOrSdcardPath, true);
                } else {
                    storeDialogStatus(assetOrSdcardPath, false);
                }
            }
        });
    }

    private void storeDialogStatus(String assetOrSdcardPath, boolean isChecked) {
        // The key is the path with `show_update` appended, for example
        // `/data/.../files/12345.epubshow_update`, so each file has its own flag.
        Utils.getSharedPreferencesEditor(context).putBoolean(assetOrSdcardPath+"show_update", isChecked).apply();
    }

    private boolean getDialogStatus(String assetOrSdcardPath) {
        return Utils.getSharedPreferences(context).getBoolean(assetOrSdcardPath+"show_update", false);
    }

    private void registerReceiver() {
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("message_progress_update");
        // It listens only for update messages, the action `DownloadService` uses when started with
        // a content id alone.
        bManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("message_progress_update");
        // It is called from the receiver after the final message, so later update downloads need a
        // fresh `registerReceiver` call.
        bManager.unregisterReceiver(broadcastReceiver);
    }

}
