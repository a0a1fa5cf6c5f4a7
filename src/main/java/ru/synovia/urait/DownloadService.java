package ru.synovia.urait;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;

import ru.synovia.urait.api.RecentlyViewedApi;
import ru.synovia.urait.core.BaseApi;
import ru.synovia.urait.model.DownloadedBookModel;
import ru.synovia.urait.utils.Utils;

import trikita.log.Log;

/**
 * Downloads one book as "<contentId>.epub" into the app files directory and reports progress by
 * local broadcast under the current action. Requests are handled one at a time on the service's
 * worker thread.
 */
public class DownloadService extends IntentService {


    private DownloadedBookModel book;
    private String action = "message_progress";
    private String contentID;
    private boolean update;
    private File outputFile;
    private int totalFileSize;
    private static final String CHANNEL_ID = "download.book";

    public DownloadService() {
        super("Download Service");
    }

    /**
     * A full book starts a first download, and the book is added to recently viewed once the file
     * is written.
     */
    public static Intent getDownloadService(Context context, DownloadedBookModel book) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("book", book);
        return intent;
    }

    /**
     * A bare content id is treated as an update of a file already on the device. Progress goes out
     * as "message_progress_update", and recently viewed is left untouched.
     */
    public static Intent getDownloadService(Context context, String contentID) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("contentID", contentID);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        book = (DownloadedBookModel) intent.getSerializableExtra("book");
        contentID = intent.getStringExtra("contentID");
        initDownload();
    }

    private void initDownload() {
        // Only a content id without a book means an update of an already downloaded file
        if (contentID != null && book == null) {
            update = true;
            action = "message_progress_update";
        } else {
            // The same running service may go on with a full download after an update.
            update = false;
            action = "message_progress";
        }

        if (book != null)
            contentID = book.contentId;
        // Retrofit rejects a base URL that does not end in "/". The relative "epub" path then
        // resolves to ".../content/<id>/epub".
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BaseApi.SERVER + "content/" + contentID + "/")
                .build();

        RetrofitInterface retrofitInterface = retrofit.create(RetrofitInterface.class);

        String ACCESS_TOKEN_STRING = Utils.getSharedPreferences(getApplicationContext()).getString("access_token", "");
        String android_id =  Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // An empty stored token selects the call without an Authorization header. The device id is
        // sent in both cases.
        Call<ResponseBody> request = ACCESS_TOKEN_STRING.equals("") ? retrofitInterface.downloadFile(android_id) : retrofitInterface.downloadFileAuth("Bearer " + ACCESS_TOKEN_STRING, android_id);
        Log.d("DownloadService", Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID));
        try {
            // This is a synchronous call on the worker thread. Retrofit gives a null body for a
            // non-2xx response, which downloadFile handles.
            downloadFile(request.execute().body());
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            onDownloadFailed();
        }
    }

    private void downloadFile(ResponseBody body) throws IOException {
        int count;
        if (body == null) {
            Toast.makeText(getApplicationContext(), "Не удалось скачать книгу, обратитесь в тех. поддержку", Toast.LENGTH_LONG).show();
            onDownloadFailed();
            return;
        }
        byte data[] = new byte[1024 * 4];
        long fileSize = body.contentLength();
        InputStream bis = new BufferedInputStream(body.byteStream(), 1024 * 8);
        File outputFile = bookFile();
        this.outputFile = outputFile;
        // Written beside the book and moved in place once whole, so a download that fails keeps
        // the file already on the device.
        File partFile = new File(outputFile.getPath() + ".part");
        OutputStream output = new FileOutputStream(partFile);
        long total = 0;
        long startTime = System.currentTimeMillis();
        int timeCount = 1;
        while ((count = bis.read(data)) != -1) {

            total += count;
            // Sizes are reported in whole MiB, for example 5,500,000 bytes gives 5.
            totalFileSize = (int) (fileSize / (Math.pow(1024, 2)));
            double current = Math.round(total / (Math.pow(1024, 2)));

            // This is a percentage of the announced length, for example 2,750,000 of 5,500,000
            // bytes gives 50; without a length it stays 0.
            int progress = fileSize > 0 ? (int) ((total * 100) / fileSize) : 0;

            long currentTime = System.currentTimeMillis() - startTime;

            Download download = new Download();
            download.setTotalFileSize(totalFileSize);

            // Report progress at most once per second
            if (currentTime > 1000 * timeCount) {
                download.setCurrentFileSize((int) current);
                download.setProgress(progress);
                sendNotification(download);
                timeCount++;
            }

            output.write(data, 0, count);
        }
        partFile.renameTo(outputFile);
        onDownloadComplete();
        output.flush();
        output.close();
        bis.close();
    }

    private void sendNotification(Download download) {
        sendIntent(download);
    }

    /**
     * Receivers treat progress 100 as the finished signal and read the file path only from this
     * message or from a failed update's.
     */
    private void onDownloadComplete() {

        if (!update)
            RecentlyViewedApi.addBook(book);

        Download download = new Download();
        download.setProgress(100);
        download.setFilePath(outputFile.getPath());

        sendIntent(download);

    }

    /**
     * A failed update is reported with progress -1 and the path of the file still on the device. A
     * failed first download only shows its toast.
     */
    private void onDownloadFailed() {
        if (!update)
            return;
        Download download = new Download();
        download.setProgress(-1);
        download.setFilePath(bookFile().getPath());
        sendIntent(download);
    }

    /** MyGalleLio takes the content id back from this name, up to the first dot. */
    private File bookFile() {
        return new File(getApplicationContext().getFilesDir() + "/" + contentID + ".epub");
    }

    private void sendIntent(Download download) {
        Log.d(action, download.getTotalFileSize(), download.getCurrentFileSize(), download.getProgress());
        Intent intent = new Intent(action);
        intent.putExtra("download", download);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


}
