/*
 * Holds a folder listing: its result and code, two lists of FolderModel entries and an
 * available-books count. The nested FolderModel is also the Room entity read and written by
 * FolderDao_Impl, and both classes are Serializable.
 */
package ru.synovia.urait.model;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FoldersModel implements Serializable {


    public static final int CATALOG = 0;
    public static final int AVAILABLE = 1;
    public static final int PURCHASES = 2;
    public static final int INNER = 3;
    public static final int FREE = 4;

    public String result;
    public int code;
    public List<FolderModel> catalog = new ArrayList<>();
    public int available_books_quantity;
    public List<FolderModel> my_books = new ArrayList<>();

    @Entity
    public static class FolderModel implements Serializable {

        /**
         * A new object keeps uid 0, which makes the insert assign a fresh row id; insertAll does
         * not copy that id back.
         */
        @PrimaryKey(autoGenerate = true)
        public long uid;

        public String folder_id;
        public String folder_name;
        public String image;
        public boolean selected;
        public String parent_folder_id;
        public String folder_title;
        public int folder_quantity;

        /**
         * Child folders kept only in memory; rows loaded from the database always have it null.
         */
        @Ignore //не хранится в таблице
        public List<FolderModel> items;
        public int category;
        public boolean hasNextLevel = false;
    }
}
