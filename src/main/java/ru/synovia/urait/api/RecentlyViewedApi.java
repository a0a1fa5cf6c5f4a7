package ru.synovia.urait.api;

import java.util.Date;

import ru.synovia.urait.core.RoomThread;
import ru.synovia.urait.model.DownloadedBookModel;
import ru.synovia.urait.model.MyDatabase;

/**
 * The local record of downloaded and opened books: one row per contentId, whose currDate is the
 * last time it was added or opened. Each call runs on its own thread.
 */
public class RecentlyViewedApi {

    public static void addBook(final DownloadedBookModel book) {
        if (book == null || book.contentId == null) return;
        new RoomThread<Void>(new RoomThread.Task<Void>() {
            @Override
            public Void inBackground(MyDatabase database) {
                DownloadedBookModel stored = database.getDownloadedBookDao().getBook(book.contentId);
                // The stored uid is reused, so REPLACE overwrites the row instead of adding one.
                book.uid = stored == null ? 0 : stored.uid;
                if (book.toc == null && stored != null)
                    book.toc = stored.toc;
                book.currDate = new Date().getTime();
                database.getDownloadedBookDao().insertAll(book);
                return null;
            }
        });
    }

    public static void updateAuthor(final DownloadedBookModel book) {
        new RoomThread<Void>(new RoomThread.Task<Void>() {
            @Override
            public Void inBackground(MyDatabase database) {
                database.getDownloadedBookDao().updateAuthor(book.contentId, book.author);
                return null;
            }
        });
    }

    public static void openedBook(final String contentId) {
        new RoomThread<Void>(new RoomThread.Task<Void>() {
            @Override
            public Void inBackground(MyDatabase database) {
                DownloadedBookModel stored = database.getDownloadedBookDao().getBook(contentId);
                if (stored != null) {
                    stored.currDate = new Date().getTime();
                    stored.timeLastOpen = stored.currDate;
                    database.getDownloadedBookDao().insertAll(stored);
                }
                return null;
            }
        });
    }
}
