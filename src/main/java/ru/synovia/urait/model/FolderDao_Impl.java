/*
 * Stores FoldersModel.FolderModel rows in the FolderModel table of a Room database and reads them
 * back, filtered by parent id, category or title. The two writes use an insertion adapter and a
 * shared DELETE statement. Both are built once in the constructor against the same RoomDatabase,
 * and each write runs in its own transaction. Each read takes a pooled RoomSQLiteQuery, binds its
 * arguments and runs it through DBUtil.query. It then copies every cursor row column by column
 * into a new FolderModel and, in a finally block, closes the cursor and releases the query. Every
 * method first asserts that it is not inside a suspending transaction, so all calls are blocking.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class FolderDao_Impl implements FolderDao {
  // Database that every statement and query in this class runs against; the insertion adapter and
  // the shared statement are tied to it at construction.
  private final RoomDatabase __db;

  // Builds the INSERT once and binds one FolderModel per execution; insertAll reuses it for every
  // element it receives.
  private final EntityInsertionAdapter<FoldersModel.FolderModel> __insertionAdapterOfFolderModel;

  // One compiled DELETE shared across calls: acquire hands it out and release must return it after
  // each use, or the next acquire compiles a new one.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public FolderDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFolderModel = new EntityInsertionAdapter<FoldersModel.FolderModel>(__db) {
      @Override
      public String createQuery() {
        // The nullif(?, 0) turns a uid of 0 into NULL, so SQLite assigns a fresh row id, while a
        // non-zero uid is stored as given. OR ABORT makes an already existing uid raise a
        // constraint error instead of replacing the row.
        return "INSERT OR ABORT INTO `FolderModel` (`uid`,`folder_id`,`folder_name`,`image`,`selected`,`parent_folder_id`,`folder_title`,`folder_quantity`,`category`,`hasNextLevel`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FoldersModel.FolderModel value) {
        // Parameter positions 1 to 10 must follow the column list in createQuery; reordering one
        // side without the other stores values in the wrong columns.
        stmt.bindLong(1, value.uid);
        // Null strings are bound as SQL NULL through bindNull, since bindString does not take
        // null.
        if (value.folder_id == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.folder_id);
        }
        if (value.folder_name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.folder_name);
        }
        if (value.image == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.image);
        }
        final int _tmp;
        // Booleans are stored as integers, true as 1 and false as 0; the readers turn any non-zero
        // value back into true.
        _tmp = value.selected ? 1 : 0;
        stmt.bindLong(5, _tmp);
        if (value.parent_folder_id == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.parent_folder_id);
        }
        if (value.folder_title == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.folder_title);
        }
        // folder_quantity and category are primitive ints, so they can never be null and are bound
        // directly.
        stmt.bindLong(8, value.folder_quantity);
        stmt.bindLong(9, value.category);
        final int _tmp_1;
        _tmp_1 = value.hasNextLevel ? 1 : 0;
        stmt.bindLong(10, _tmp_1);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // SQLite table names are case-insensitive, so foldermodel names the same FolderModel table
        // the adapter inserts into; with no WHERE clause every row is removed.
        final String _query = "DELETE FROM foldermodel";
        return _query;
      }
    };
  }

  // Inserts all given folders in one transaction: if any insert throws, for example on a duplicate
  // non-zero uid, setTransactionSuccessful is skipped and endTransaction rolls back the rows
  // already written in this call. An empty argument commits an empty transaction.
  @Override
  public void insertAll(final FoldersModel.FolderModel... sections) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Binds and executes the single compiled insert once per array element; generated row ids
      // are not written back into the objects.
      __insertionAdapterOfFolderModel.insert(sections);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction opens and released in finally after
    // endTransaction, so the shared instance goes back even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // The count of deleted rows that executeUpdateDelete returns is not used.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // Returns the direct children of a parent: every row whose parent_folder_id equals the argument,
  // in no fixed order because the query has no ORDER BY. A null argument is bound as NULL, and
  // since NULL = NULL is never true in SQL, the result is then an empty list, even for rows whose
  // parent_folder_id is null.
  @Override
  public List<FoldersModel.FolderModel> getFolders(final String folder_id) {
    final String _sql = "SELECT * FROM foldermodel WHERE parent_folder_id = ?";
    // Takes a pooled query with one argument slot; release in the finally block hands it back to
    // the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (folder_id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, folder_id);
    }
    __db.assertNotSuspendingTransaction();
    // With maybeCopy false the cursor is read as the query returns it, and no cancellation signal
    // is passed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column index is looked up by name once, before the loop; a missing column throws
      // IllegalArgumentException instead of reading the wrong field.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfFolderId = CursorUtil.getColumnIndexOrThrow(_cursor, "folder_id");
      final int _cursorIndexOfFolderName = CursorUtil.getColumnIndexOrThrow(_cursor, "folder_name");
      final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
      final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
      final int _cursorIndexOfParentFolderId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_folder_id");
      final int _cursorIndexOfFolderTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "folder_title");
      final int _cursorIndexOfFolderQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "folder_quantity");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfHasNextLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "hasNextLevel");
      // Sized to the row count so the list never grows in the loop; no match gives an empty list,
      // never null.
      final List<FoldersModel.FolderModel> _result = new ArrayList<FoldersModel.FolderModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FoldersModel.FolderModel _item;
        // items is not a table column, so it stays null on every folder loaded here.
        _item = new FoldersModel.FolderModel();
        _item.uid = _cursor.getLong(_cursorIndexOfUid);
        if (_cursor.isNull(_cursorIndexOfFolderId)) {
          _item.folder_id = null;
        } else {
          _item.folder_id = _cursor.getString(_cursorIndexOfFolderId);
        }
        if (_cursor.isNull(_cursorIndexOfFolderName)) {
          _item.folder_name = null;
        } else {
          _item.folder_name = _cursor.getString(_cursorIndexOfFolderName);
        }
        if (_cursor.isNull(_cursorIndexOfImage)) {
          _item.image = null;
        } else {
          _item.image = _cursor.getString(_cursorIndexOfImage);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSelected);
        // Any non-zero integer, not only 1, reads back as true; a stored 2 gives selected = true.
        _item.selected = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfParentFolderId)) {
          _item.parent_folder_id = null;
        } else {
          _item.parent_folder_id = _cursor.getString(_cursorIndexOfParentFolderId);
        }
        if (_cursor.isNull(_cursorIndexOfFolderTitle)) {
          _item.folder_title = null;
        } else {
          _item.folder_title = _cursor.getString(_cursorIndexOfFolderTitle);
        }
        _item.folder_quantity = _cursor.getInt(_cursorIndexOfFolderQuantity);
        _item.category = _cursor.getInt(_cursorIndexOfCategory);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfHasNextLevel);
        _item.hasNextLevel = _tmp_1 != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every folder whose category equals the argument; for example,
  // getFolders(FoldersModel.PURCHASES) selects rows stored with category 2, and no match gives an
  // empty list.
  @Override
  public List<FoldersModel.FolderModel> getFolders(final int category) {
    final String _sql = "SELECT * FROM foldermodel WHERE category = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int widens to long with no loss, so every category value binds exactly.
    _statement.bindLong(_argIndex, category);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfFolderId = CursorUtil.getColumnIndexOrThrow(_cursor, "folder_id");
      final int _cursorIndexOfFolderName = CursorUtil.getColumnIndexOrThrow(_cursor, "folder_name");
      final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
      final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
      final int _cursorIndexOfParentFolderId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_folder_id");
      final int _cursorIndexOfFolderTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "folder_title");
      final int _cursorIndexOfFolderQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "folder_quantity");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfHasNextLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "hasNextLevel");
      final List<FoldersModel.FolderModel> _result = new ArrayList<FoldersModel.FolderModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FoldersModel.FolderModel _item;
        _item = new FoldersModel.FolderModel();
        // The row mapping here is field for field the same as in the other readers and in
        // getFolder. Adding or renaming a column means changing every copy as well as the insert
        // binding.
        _item.uid = _cursor.getLong(_cursorIndexOfUid);
        if (_cursor.isNull(_cursorIndexOfFolderId)) {
          _item.folder_id = null;
        } else {
          _item.folder_id = _cursor.getString(_cursorIndexOfFolderId);
        }
        if (_cursor.isNull(_cursorIndexOfFolderName)) {
          _item.folder_name = null;
        } else {
          _item.folder_name = _cursor.getString(_cursorIndexOfFolderName);
        }
        if (_cursor.isNull(_cursorIndexOfImage)) {
          _item.image = null;
        } else {
          _item.image = _cursor.getString(_cursorIndexOfImage);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSelected);
        _item.selected = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfParentFolderId)) {
          _item.parent_folder_id = null;
        } else {
          _item.parent_folder_id = _cursor.getString(_cursorIndexOfParentFolderId);
        }
        if (_cursor.isNull(_cursorIndexOfFolderTitle)) {
          _item.folder_title = null;
        } else {
          _item.folder_title = _cursor.getString(_cursorIndexOfFolderTitle);
        }
        _item.folder_quantity = _cursor.getInt(_cursorIndexOfFolderQuantity);
        _item.category = _cursor.getInt(_cursorIndexOfCategory);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfHasNextLevel);
        _item.hasNextLevel = _tmp_1 != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns rows whose category equals either argument; for example, (1, 4) returns AVAILABLE and
  // FREE folders together. Passing the same value twice behaves like the one-category overload,
  // and each matching row still appears once because IN is tested per row.
  @Override
  public List<FoldersModel.FolderModel> getFolders(final int category, final int category2) {
    final String _sql = "SELECT * FROM foldermodel WHERE category IN(?, ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, category);
    // The second argument fills the second placeholder of IN(?, ?).
    _argIndex = 2;
    _statement.bindLong(_argIndex, category2);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfFolderId = CursorUtil.getColumnIndexOrThrow(_cursor, "folder_id");
      final int _cursorIndexOfFolderName = CursorUtil.getColumnIndexOrThrow(_cursor, "folder_name");
      final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
      final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
      final int _cursorIndexOfParentFolderId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_folder_id");
      final int _cursorIndexOfFolderTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "folder_title");
      final int _cursorIndexOfFolderQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "folder_quantity");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfHasNextLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "hasNextLevel");
      final List<FoldersModel.FolderModel> _result = new ArrayList<FoldersModel.FolderModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FoldersModel.FolderModel _item;
        _item = new FoldersModel.FolderModel();
        _item.uid = _cursor.getLong(_cursorIndexOfUid);
        if (_cursor.isNull(_cursorIndexOfFolderId)) {
          _item.folder_id = null;
        } else {
          _item.folder_id = _cursor.getString(_cursorIndexOfFolderId);
        }
        if (_cursor.isNull(_cursorIndexOfFolderName)) {
          _item.folder_name = null;
        } else {
          _item.folder_name = _cursor.getString(_cursorIndexOfFolderName);
        }
        if (_cursor.isNull(_cursorIndexOfImage)) {
          _item.image = null;
        } else {
          _item.image = _cursor.getString(_cursorIndexOfImage);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSelected);
        _item.selected = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfParentFolderId)) {
          _item.parent_folder_id = null;
        } else {
          _item.parent_folder_id = _cursor.getString(_cursorIndexOfParentFolderId);
        }
        if (_cursor.isNull(_cursorIndexOfFolderTitle)) {
          _item.folder_title = null;
        } else {
          _item.folder_title = _cursor.getString(_cursorIndexOfFolderTitle);
        }
        _item.folder_quantity = _cursor.getInt(_cursorIndexOfFolderQuantity);
        _item.category = _cursor.getInt(_cursorIndexOfCategory);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfHasNextLevel);
        _item.hasNextLevel = _tmp_1 != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Sums folder_quantity rather than counting rows. Rows in category 1 with quantities 3 and 5
  // plus one row in category 4 with quantity 2 give 10 for (1, 4).
  @Override
  public int getCountFolders(final int category, final int category2) {
    final String _sql = "SELECT SUM(folder_quantity) FROM foldermodel WHERE category IN(?, ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, category);
    _argIndex = 2;
    _statement.bindLong(_argIndex, category2);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // An aggregate with no GROUP BY always yields exactly one row, so moveToFirst succeeds even
      // when no folder matches; the else branch only covers a cursor with no rows.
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

  // Same sum for a single category; IN(?) with one value matches exactly like category = ?.
  @Override
  public int getCountFolders(final int category) {
    final String _sql = "SELECT SUM(folder_quantity) FROM foldermodel WHERE category IN(?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, category);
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

  // Finds a folder by folder_title and maps only the first matching row, or returns null when none
  // matches. folder_title is not a key, so several rows may match, and which one comes first is
  // not fixed without ORDER BY. A null title is bound as NULL, never matches, and so yields null.
  @Override
  public FoldersModel.FolderModel getFolder(final String title) {
    final String _sql = "SELECT * FROM foldermodel WHERE folder_title = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (title == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, title);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfFolderId = CursorUtil.getColumnIndexOrThrow(_cursor, "folder_id");
      final int _cursorIndexOfFolderName = CursorUtil.getColumnIndexOrThrow(_cursor, "folder_name");
      final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
      final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
      final int _cursorIndexOfParentFolderId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_folder_id");
      final int _cursorIndexOfFolderTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "folder_title");
      final int _cursorIndexOfFolderQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "folder_quantity");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfHasNextLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "hasNextLevel");
      final FoldersModel.FolderModel _result;
      // Any rows after the first are left unread and dropped when the cursor closes.
      if(_cursor.moveToFirst()) {
        _result = new FoldersModel.FolderModel();
        _result.uid = _cursor.getLong(_cursorIndexOfUid);
        if (_cursor.isNull(_cursorIndexOfFolderId)) {
          _result.folder_id = null;
        } else {
          _result.folder_id = _cursor.getString(_cursorIndexOfFolderId);
        }
        if (_cursor.isNull(_cursorIndexOfFolderName)) {
          _result.folder_name = null;
        } else {
          _result.folder_name = _cursor.getString(_cursorIndexOfFolderName);
        }
        if (_cursor.isNull(_cursorIndexOfImage)) {
          _result.image = null;
        } else {
          _result.image = _cursor.getString(_cursorIndexOfImage);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSelected);
        _result.selected = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfParentFolderId)) {
          _result.parent_folder_id = null;
        } else {
          _result.parent_folder_id = _cursor.getString(_cursorIndexOfParentFolderId);
        }
        if (_cursor.isNull(_cursorIndexOfFolderTitle)) {
          _result.folder_title = null;
        } else {
          _result.folder_title = _cursor.getString(_cursorIndexOfFolderTitle);
        }
        _result.folder_quantity = _cursor.getInt(_cursorIndexOfFolderQuantity);
        _result.category = _cursor.getInt(_cursorIndexOfCategory);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfHasNextLevel);
        _result.hasNextLevel = _tmp_1 != 0;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because each stored field is a String, long, int or boolean bound
  // directly, so no type converter is needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
