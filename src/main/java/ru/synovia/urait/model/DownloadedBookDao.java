/*
 * Room queries over downloaded books. Lists are split by whether isbn and toc are set, and every
 * list query excludes rows without a contentId. One method writes the stored table of contents by
 * row uid. Other methods update the author string or delete rows by contentId.
 */
package ru.synovia.urait.model;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DownloadedBookDao {
    /**
     * REPLACE means a row whose primary key uid already exists is overwritten instead of raising
     * an error.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(DownloadedBookModel... books);

    @Query("SELECT * FROM DownloadedBookModel WHERE contentId=:contentId")
    DownloadedBookModel getBook(String contentId);

    /**
     * Keyed by uid, not contentId, so the caller needs the row as loaded from the table.
     */
    @Query("UPDATE DownloadedBookModel SET toc=:toc WHERE uid=:uid")
    void updateBook(long uid, String toc);

    @Query("UPDATE DownloadedBookModel SET author=:author WHERE contentId=:contentId")
    void updateAuthor(String contentId, String author);

    @Query("DELETE from DownloadedBookModel")
    void deleteAll();

    @Query("DELETE from DownloadedBookModel WHERE contentId=:contentId")
    void deleteBook(String contentId);

    /**
     * At most ten rows with an isbn, newest currDate first.
     */
    @Query("SELECT * from DownloadedBookModel WHERE isbn IS NOT NULL AND contentId IS NOT NULL ORDER BY currDate DESC LIMIT 0,10")
    List<DownloadedBookModel> getLastOpenBooks();

    /**
     * Books with neither isbn nor toc, oldest currDate first. Here an empty string counts as
     * missing, while getAllBooks tests only for NULL.
     */
    @Query("SELECT * from DownloadedBookModel WHERE (isbn IS NULL OR isbn = '')" +
            " AND (toc IS NULL OR toc = '') AND contentId IS NOT NULL" +
            " ORDER BY currDate")
    List<DownloadedBookModel> getBooks();

    /**
     * UPPER makes the title sort ignore case for letters SQLite folds.
     */
    @Query("SELECT * from DownloadedBookModel WHERE (isbn IS NOT NULL OR toc IS NOT NULL) AND contentId IS NOT NULL ORDER BY UPPER(title)")
    List<DownloadedBookModel> getAllBooks();

    @Query("SELECT count(*) from DownloadedBookModel WHERE contentId IS NOT NULL")
    int getCountBooks();

    @Query("SELECT * from DownloadedBookModel WHERE (isbn IS NOT NULL OR toc IS NOT NULL) AND contentId IS NOT NULL ORDER BY UPPER(title)")
    List<DownloadedBookModel> getAllBooksTitle();

    //удалить приобритенное
    @Query("DELETE from DownloadedBookModel WHERE isbn IS NOT NULL AND contentId IS NOT NULL")
    void deletePurchased();

    /**
     * Rows with an isbn whose timeLastOpen is still 0, sorted by title.
     */
    @Query("SELECT * from DownloadedBookModel WHERE isbn IS NOT NULL AND contentId IS NOT NULL AND timeLastOpen = 0 ORDER BY UPPER(title)")
    List<DownloadedBookModel> getPurchasedBooks();


}
