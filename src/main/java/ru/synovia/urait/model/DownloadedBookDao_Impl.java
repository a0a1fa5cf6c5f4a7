/*
 * Reads and writes DownloadedBookModel rows through Room's RoomDatabase, with one method per
 * DownloadedBookDao query. Each write runs in its own transaction. Inserts go through an
 * EntityInsertionAdapter, and updates and deletes through SharedSQLiteStatements that are
 * acquired, bound, run and then released in finally. Reads bind a RoomSQLiteQuery, walk the Cursor
 * and turn each row into a model with __entityCursorConverter, closing the cursor and releasing
 * the query even when an error is thrown. Each DAO method first calls
 * assertNotSuspendingTransaction, and all of them block until SQLite answers.
 */
package ru.synovia.urait.model;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room's implementation of DownloadedBookDao, written by hand in the form Room 2.6.1 generates
 * (the build runs no annotation processor). The SQL is DownloadedBookDao's.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DownloadedBookDao_Impl implements DownloadedBookDao {
  private final RoomDatabase __db;

  // Binds all sixteen columns of one model per row. The same adapter is reused for each element of
  // a varargs insert.
  private final EntityInsertionAdapter<DownloadedBookModel> __insertionAdapterOfDownloadedBookModel;

  // Each SharedSQLiteStatement compiles its SQL once and hands that statement out while it is
  // free. Every acquire must be matched by a release, which the write methods below do in finally.
  private final SharedSQLiteStatement __preparedStmtOfUpdateBook;

  private final SharedSQLiteStatement __preparedStmtOfUpdateAuthor;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBook;

  private final SharedSQLiteStatement __preparedStmtOfDeletePurchased;

  public DownloadedBookDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDownloadedBookModel = new EntityInsertionAdapter<DownloadedBookModel>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a row that clashes with an existing key replaces the old row instead of
        // failing. nullif(?, 0) binds NULL when uid is 0, which SQLite fills with a fresh key for
        // an INTEGER PRIMARY KEY column.
        return "INSERT OR REPLACE INTO `DownloadedBookModel` (`uid`,`title`,`isbn`,`link`,`grif_name`,`bdescription`,`canDownload`,`enable_type_id`,`cover_exists`,`currDate`,`availableTo`,`contentId`,`author`,`Byear`,`toc`,`timeLastOpen`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownloadedBookModel value) {
        // Parameter indexes start at 1 and follow the column list in createQuery. Changing one
        // side without the other puts values into the wrong columns.
        stmt.bindLong(1, value.uid);
        if (value.title == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.title);
        }
        if (value.isbn == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.isbn);
        }
        if (value.link == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.link);
        }
        if (value.grif_name == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.grif_name);
        }
        if (value.bdescription == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.bdescription);
        }
        final int _tmp_canDownload;
        // SQLite has no boolean type, so canDownload is stored as 1 or 0.
        _tmp_canDownload = value.canDownload ? 1 : 0;
        stmt.bindLong(7, _tmp_canDownload);
        stmt.bindLong(8, value.enable_type_id);
        final Integer _tmp_cover_exists;
        // The boxed Boolean has three states: null is stored as NULL, true as 1 and false as 0.
        // __entityCursorConverter maps them back the same way.
        _tmp_cover_exists = value.cover_exists == null ? null : (value.cover_exists ? 1 : 0);
        if (_tmp_cover_exists == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp_cover_exists);
        }
        // Primitive longs cannot be null, so they are bound directly, with no NULL branch.
        stmt.bindLong(10, value.currDate);
        stmt.bindLong(11, value.availableTo);
        if (value.contentId == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.contentId);
        }
        if (value.author == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.author);
        }
        if (value.Byear == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.Byear);
        }
        if (value.toc == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.toc);
        }
        stmt.bindLong(16, value.timeLastOpen);
      }
    };
    this.__preparedStmtOfUpdateBook = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Changes only toc, and finds the row by uid.
        final String _query = "UPDATE DownloadedBookModel SET toc=? WHERE uid=?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateAuthor = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Finds rows by contentId, not uid, so every row sharing that contentId gets the new
        // author.
        final String _query = "UPDATE DownloadedBookModel SET author=? WHERE contentId=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE from DownloadedBookModel";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBook = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE from DownloadedBookModel WHERE contentId=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeletePurchased = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes only rows that have both isbn and contentId, which are the rows getLastOpenBooks
        // draws from. Rows with no isbn stay.
        final String _query = "DELETE from DownloadedBookModel WHERE isbn IS NOT NULL AND contentId IS NOT NULL";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final DownloadedBookModel... books) {
    // All the given books go in one transaction. If any insert throws, setTransactionSuccessful is
    // skipped and endTransaction rolls back every row of the call.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDownloadedBookModel.insert(books);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateBook(final long uid, final String toc) {
    __db.assertNotSuspendingTransaction();
    // Values are bound before the transaction opens. A null toc stores NULL, which getBooks counts
    // the same as an empty contents field.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBook.acquire();
    if (toc == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, toc);
    }
    _stmt.bindLong(2, uid);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released after endTransaction, in finally, so it goes back for reuse even
      // when the update throws.
      __preparedStmtOfUpdateBook.release(_stmt);
    }
  }

  @Override
  public void updateAuthor(final String contentId, final String author) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAuthor.acquire();
    if (author == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, author);
    }
    // A null contentId binds NULL, and contentId=NULL is never true in SQL, so no row changes.
    if (contentId == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, contentId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateAuthor.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Removes every row of the table, including rows without a contentId.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteBook(final String contentId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBook.acquire();
    // As in updateAuthor, a null contentId matches no row, so nothing is deleted.
    if (contentId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, contentId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBook.release(_stmt);
    }
  }

  @Override
  public void deletePurchased() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePurchased.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeletePurchased.release(_stmt);
    }
  }

  @Override
  public DownloadedBookModel getBook(final String contentId) {
    // Only the first matching row is returned; if several rows share a contentId, SQLite's order
    // decides which one. When no row matches, the result is null.
    final String _sql = "SELECT * FROM DownloadedBookModel WHERE contentId=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (contentId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, contentId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      if(_cursor.moveToFirst()) {
        return __entityCursorConverter(_cursor);
      }
      return null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DownloadedBookModel> getLastOpenBooks() {
    // LIMIT 0,10 means offset 0 and count 10. The result is the ten newest rows by currDate,
    // newest first, taken only from rows that have both isbn and contentId.
    final String _sql = "SELECT * from DownloadedBookModel WHERE isbn IS NOT NULL AND contentId IS NOT NULL ORDER BY currDate DESC LIMIT 0,10";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The list is sized to the row count before the loop. moveToNext starts before the first
      // row, so each row is read once, and an empty result gives an empty list, never null.
      final List<DownloadedBookModel> _result = new ArrayList<DownloadedBookModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(__entityCursorConverter(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DownloadedBookModel> getBooks() {
    // Keeps rows that have a contentId but whose isbn and toc are both NULL or empty, oldest
    // currDate first. For example, a row with isbn '' and toc NULL appears here, and also in
    // getAllBooks, because '' IS NOT NULL.
    final String _sql = "SELECT * from DownloadedBookModel WHERE (isbn IS NULL OR isbn = '') AND (toc IS NULL OR toc = '') AND contentId IS NOT NULL ORDER BY currDate";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<DownloadedBookModel> _result = new ArrayList<DownloadedBookModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(__entityCursorConverter(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DownloadedBookModel> getAllBooks() {
    // Keeps rows that have a contentId and a non-NULL isbn or toc, sorted by UPPER(title) so
    // letter case does not change the order. NULL titles sort first.
    final String _sql = "SELECT * from DownloadedBookModel WHERE (isbn IS NOT NULL OR toc IS NOT NULL) AND contentId IS NOT NULL ORDER BY UPPER(title)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<DownloadedBookModel> _result = new ArrayList<DownloadedBookModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(__entityCursorConverter(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DownloadedBookModel> getAllBooksTitle() {
    // Uses the same filter and title order as getAllBooks.
    final String _sql = "SELECT * from DownloadedBookModel WHERE (isbn IS NOT NULL OR toc IS NOT NULL) AND contentId IS NOT NULL ORDER BY UPPER(title)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<DownloadedBookModel> _result = new ArrayList<DownloadedBookModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(__entityCursorConverter(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DownloadedBookModel> getPurchasedBooks() {
    // timeLastOpen = 0 keeps only rows that have isbn and contentId and whose last-open time was
    // never set above 0.
    final String _sql = "SELECT * from DownloadedBookModel WHERE isbn IS NOT NULL AND contentId IS NOT NULL AND timeLastOpen = 0 ORDER BY UPPER(title)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<DownloadedBookModel> _result = new ArrayList<DownloadedBookModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(__entityCursorConverter(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getCountBooks() {
    // count(*) always returns one row, so the else branch with 0 only covers an empty cursor. Rows
    // without a contentId are not counted.
    final String _sql = "SELECT count(*) from DownloadedBookModel WHERE contentId IS NOT NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Column indexes are looked up by name for each row, so the column order of SELECT * does not
  // matter. A missing column throws IllegalArgumentException instead of reading the wrong field.
  // Text columns and cover_exists check isNull first; primitive columns read NULL as 0 or false.
  private DownloadedBookModel __entityCursorConverter(Cursor _cursor) {
    final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
    final int _cursorIndexOfIsbn = CursorUtil.getColumnIndexOrThrow(_cursor, "isbn");
    final int _cursorIndexOfLink = CursorUtil.getColumnIndexOrThrow(_cursor, "link");
    final int _cursorIndexOfGrifName = CursorUtil.getColumnIndexOrThrow(_cursor, "grif_name");
    final int _cursorIndexOfBdescription = CursorUtil.getColumnIndexOrThrow(_cursor, "bdescription");
    final int _cursorIndexOfCanDownload = CursorUtil.getColumnIndexOrThrow(_cursor, "canDownload");
    final int _cursorIndexOfEnableTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "enable_type_id");
    final int _cursorIndexOfCoverExists = CursorUtil.getColumnIndexOrThrow(_cursor, "cover_exists");
    final int _cursorIndexOfCurrDate = CursorUtil.getColumnIndexOrThrow(_cursor, "currDate");
    final int _cursorIndexOfAvailableTo = CursorUtil.getColumnIndexOrThrow(_cursor, "availableTo");
    final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "contentId");
    final int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "author");
    final int _cursorIndexOfByear = CursorUtil.getColumnIndexOrThrow(_cursor, "Byear");
    final int _cursorIndexOfToc = CursorUtil.getColumnIndexOrThrow(_cursor, "toc");
    final int _cursorIndexOfTimeLastOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "timeLastOpen");
    final DownloadedBookModel _item = new DownloadedBookModel();
    _item.uid = _cursor.getLong(_cursorIndexOfUid);
    if (_cursor.isNull(_cursorIndexOfTitle)) {
      _item.title = null;
    } else {
      _item.title = _cursor.getString(_cursorIndexOfTitle);
    }
    if (_cursor.isNull(_cursorIndexOfIsbn)) {
      _item.isbn = null;
    } else {
      _item.isbn = _cursor.getString(_cursorIndexOfIsbn);
    }
    if (_cursor.isNull(_cursorIndexOfLink)) {
      _item.link = null;
    } else {
      _item.link = _cursor.getString(_cursorIndexOfLink);
    }
    if (_cursor.isNull(_cursorIndexOfGrifName)) {
      _item.grif_name = null;
    } else {
      _item.grif_name = _cursor.getString(_cursorIndexOfGrifName);
    }
    if (_cursor.isNull(_cursorIndexOfBdescription)) {
      _item.bdescription = null;
    } else {
      _item.bdescription = _cursor.getString(_cursorIndexOfBdescription);
    }
    // Any non-zero stored value reads as true, not only 1.
    _item.canDownload = _cursor.getInt(_cursorIndexOfCanDownload) != 0;
    _item.enable_type_id = _cursor.getInt(_cursorIndexOfEnableTypeId);
    if (_cursor.isNull(_cursorIndexOfCoverExists)) {
      _item.cover_exists = null;
    } else {
      _item.cover_exists = _cursor.getInt(_cursorIndexOfCoverExists) != 0;
    }
    _item.currDate = _cursor.getLong(_cursorIndexOfCurrDate);
    _item.availableTo = _cursor.getLong(_cursorIndexOfAvailableTo);
    if (_cursor.isNull(_cursorIndexOfContentId)) {
      _item.contentId = null;
    } else {
      _item.contentId = _cursor.getString(_cursorIndexOfContentId);
    }
    if (_cursor.isNull(_cursorIndexOfAuthor)) {
      _item.author = null;
    } else {
      _item.author = _cursor.getString(_cursorIndexOfAuthor);
    }
    if (_cursor.isNull(_cursorIndexOfByear)) {
      _item.Byear = null;
    } else {
      _item.Byear = _cursor.getString(_cursorIndexOfByear);
    }
    if (_cursor.isNull(_cursorIndexOfToc)) {
      _item.toc = null;
    } else {
      _item.toc = _cursor.getString(_cursorIndexOfToc);
    }
    _item.timeLastOpen = _cursor.getLong(_cursorIndexOfTimeLastOpen);
    return _item;
  }

  // Returns an empty list because no TypeConverter is used: every column maps directly to a
  // primitive, a String or a Boolean.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
