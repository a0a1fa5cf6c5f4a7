/*
 * Lists books saved on the device, opens a book on tap and deletes it after a confirmed long
 * press. showBookList reads the saved books from the database through RoomThread and builds a new
 * DownlodedBookAdapter on each call. deleteBook removes the book's .epub file and its database row
 * in the background task, then calls showBookList so the list reflects the deletion.
 * showAllBookFile only writes log lines that compare database entries with the files on disk.
 */
package ru.synovia.urait.fragment;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

import ru.synovia.urait.R;
import ru.synovia.urait.adapter.DownlodedBookAdapter;
import ru.synovia.urait.core.BaseFragment;
import ru.synovia.urait.core.RoomThread;
import ru.synovia.urait.model.DownloadedBookModel;
import ru.synovia.urait.model.MyDatabase;

import trikita.log.Log;

public class DownloadedBookFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private DownlodedBookAdapter downloadedBookAdapter;

    @Override
    public int setTitle() {
        return R.string.title_downloaded_book;
    }

    @Override
    public int setLAYOUT_ID() {
        return R.layout.fragment_downloaded_book;
    }

    @Override
    public void firstInitView() {
        // The toast tells the user to hold a press on a book to delete it, because the long-click
        // listener below is where deletion starts.
        Toast.makeText(getContext(), "Удерживайте нажатие на книге для удаления.", Toast.LENGTH_SHORT).show();
        recyclerView = rootView.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        Log.d("deleteBook showAllBookFile after firstInitView");
        showBookList();

    }

    private void showBookList() {
        // Each call replaces the adapter instead of updating it; this is how the list comes to
        // show the state after deleteBook.
        new RoomThread<>(getActivity(), new RoomThread.Task<List<DownloadedBookModel>>() {
            @Override
            public List<DownloadedBookModel> inBackground(MyDatabase database) {
                return database.getDownloadedBookDao().getAllBooksTitle();
            }
        }, new RoomThread.UiCallback<List<DownloadedBookModel>>() {
            @Override
            public void runOnUIThread(List<DownloadedBookModel> list) {
                Log.d(list.size());
                downloadedBookAdapter = new DownlodedBookAdapter(list, Glide.with(getActivity()), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The whole DownloadedBookModel is stored under the title tag key, and its
                        // title and contentId open BookFragment.
                        DownloadedBookModel downloadedBookModel = (DownloadedBookModel) view.getTag(R.string.title);
                        getBaseActivity().newFragment(BookFragment.newInstance(downloadedBookModel.title, downloadedBookModel.contentId),
                                R.layout.fragment_book, true);
                    }
                }, new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // The id used for deletion comes from the separate content_id tag, not
                        // from the model stored under title.
                        DownloadedBookModel downloadedBookModel = (DownloadedBookModel) view.getTag(R.string.title);
                        String contentId = (String) view.getTag(R.string.content_id);

                        // Deletion runs only from the positive button, and both buttons cancel the
                        // dialog. Returning true marks the long press as handled, so no ordinary
                        // click follows it.
                        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                        alertDialog.setMessage("Удалить \"" +
                                downloadedBookModel.title +
                                "\" с устройства? Книга будет доступна для скачивания с карточки книги.");
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Да",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteBook(contentId);
                                        dialog.cancel();
                                    }
                                });
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "отмена",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                        alertDialog.show();
                        return true;
                    }
                });
                recyclerView.setAdapter(downloadedBookAdapter);

                // The empty placeholder is made visible when there are no saved books.
                if (list.size() == 0) {
                    View root = rootView.findViewById(R.id.empty);
                    root.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    private void deleteBook(String contentId) {
        new RoomThread<Void>(getActivity(), new RoomThread.Task<Void>() {
            @Override
            public Void inBackground(MyDatabase database) {
                // The path is the app's files directory plus "/", contentId and ".epub"; a content
                // id of 42 gives 42.epub in that directory. The database row is deleted whatever
                // file.delete returns, and the log line then records whether the file still
                // exists.
                File file = new File(getContext().getFilesDir() + "/" + contentId + ".epub");
                file.delete();
                database.getDownloadedBookDao().deleteBook(contentId);
                Log.d("deleteBook", contentId, file.exists());
                return null;
            }
        }, new RoomThread.UiCallback<Void>() {
            @Override
            public void runOnUIThread(Void v) {
                // The list reloads from the UI callback, after the file and row removal in
                // inBackground has run.
                showBookList();
            }
        });
        Log.d("deleteBook showAllBookFile after delete");
    }

    /**
     * Logs, for every saved book, whether its .epub file exists, then lists each plain file in the
     * files directory; that listing runs directly on the calling thread, outside the RoomThread
     * task.
     */
    private void showAllBookFile() {
        Log.d("deleteBook showAllBookFile");
        new RoomThread<>(getActivity(), new RoomThread.Task<List<DownloadedBookModel>>() {
            @Override
            public List<DownloadedBookModel> inBackground(MyDatabase database) {
                return database.getDownloadedBookDao().getAllBooks();
            }
        }, new RoomThread.UiCallback<List<DownloadedBookModel>>() {
            @Override
            public void runOnUIThread(List<DownloadedBookModel> list) {
                for (DownloadedBookModel downloadedBookModel : list) {
                    File file = new File(getContext().getFilesDir() + "/" + downloadedBookModel.contentId + ".epub");

                    Log.d("deleteBook check", downloadedBookModel.contentId, file.exists());
                }
            }
        });

        File folder = new File(getContext().getFilesDir().getPath());
        for (File file : folder.listFiles()) {
            if (file.isFile()) {
                Log.d("deleteBook check", "File " + file.getName());
            }
        }
    }
}
