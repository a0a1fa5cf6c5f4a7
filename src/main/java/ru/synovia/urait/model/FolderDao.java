/*
 * Room queries for locally stored folders. It saves folders with replace-on-conflict, looks one up
 * by folderId, counts or lists children of a parent, and clears the table.
 */
package ru.synovia.urait.model;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface FolderDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(FoldersModel.FolderModel... folders);

    @Query("SELECT * FROM FolderModel WHERE folderId=:folderId")
    FoldersModel.FolderModel getFolder(String folderId);

    @Query("SELECT count(*) FROM FolderModel WHERE parentId=:parentId OR (:parentId IS NULL )")
    int getCountFolders(int parentId);

    /**
     * AND binds tighter than OR, so type>0 applies in both branches of the condition.
     */
    @Query("SELECT count(*) FROM FolderModel WHERE parentId=:parentId AND type>0 OR (:parentId IS NULL AND type>0)")
    int getCountFolders(int parentId, int OR);

    @Query("DELETE from FolderModel")
    void deleteAll();

    /**
     * ISNULL is SQLite's postfix null test. Rows sort by isBook first, so those stored with false
     * (0) come before true (1), then by title.
     */
    @Query("SELECT * from FolderModel WHERE parentId=:parentId OR (:parentId ISNULL) ORDER BY isBook, title")
    List<FoldersModel.FolderModel> getFolders (String parentId);

    /**
     * Returns every folder, ordered by name.
     */
    @Query("SELECT * from FolderModel ORDER BY name")
    List<FoldersModel.FolderModel> getFolders (int parentId);

    @Query("SELECT * from FolderModel WHERE parentId=:parentId OR (:parentId ISNULL)  ORDER BY name")
    List<FoldersModel.FolderModel> getFolders (int parentId, int OR);

}
