/*
 * Serializable holder of a code, a count and a list of books, each with a content id, a title and
 * an authors string; books starts empty.
 */
package ru.synovia.urait.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchModel implements Serializable {
    public int code;
    public int count;
    public List<BooksModels> books = new ArrayList<>();

    public static class BooksModels implements Serializable {
        public String content_id;
        public String title;
        public String authors;
    }
}
