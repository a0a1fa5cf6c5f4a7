package ru.synovia.urait.model;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * The app's Room database: the folder tree and the downloaded or opened books.
 */
@Database(entities = {FoldersModel.FolderModel.class, DownloadedBookModel.class}, version = 5, exportSchema = false)
public abstract class MyDatabase extends RoomDatabase {

    static final String CREATE_FOLDER_MODEL = "CREATE TABLE IF NOT EXISTS `FolderModel` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `folder_id` TEXT, `folder_name` TEXT, `image` TEXT, `selected` INTEGER NOT NULL, `parent_folder_id` TEXT, `folder_title` TEXT, `folder_quantity` INTEGER NOT NULL, `category` INTEGER NOT NULL, `hasNextLevel` INTEGER NOT NULL)";
    static final String CREATE_DOWNLOADED_BOOK_MODEL = "CREATE TABLE IF NOT EXISTS `DownloadedBookModel` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `isbn` TEXT, `link` TEXT, `grif_name` TEXT, `bdescription` TEXT, `canDownload` INTEGER NOT NULL, `enable_type_id` INTEGER NOT NULL, `cover_exists` INTEGER, `currDate` INTEGER NOT NULL, `availableTo` INTEGER NOT NULL, `contentId` TEXT, `author` TEXT, `Byear` TEXT, `toc` TEXT, `timeLastOpen` INTEGER NOT NULL)";

    public abstract FolderDao getFolderDao();

    public abstract DownloadedBookDao getDownloadedBookDao();

    // The schemas of versions 1 to 4 are not kept. The steps up to 4 change nothing, and 4 to 5
    // builds the version-5 tables anew; both hold only data that the server or the user's next
    // download gives again.
    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
        }
    };

    public static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
        }
    };

    public static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
        }
    };

    public static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("DROP TABLE IF EXISTS `FolderModel`");
            database.execSQL("DROP TABLE IF EXISTS `DownloadedBookModel`");
            database.execSQL(CREATE_FOLDER_MODEL);
            database.execSQL(CREATE_DOWNLOADED_BOOK_MODEL);
        }
    };
}
