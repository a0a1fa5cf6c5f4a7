/*
 * Carries a folder listing: a code, a count and the books inside, each with content id, title and
 * author string.
 */
package ru.synovia.urait.model;

import java.io.Serializable;
import java.util.List;

public class FolderContentsModel implements Serializable {

    public int code;
    public int count;

    public List<BooksModel> books;

    public class BooksModel implements Serializable{
        public String content_id;
        public String bname;
        public String Bautor;
    }
}
