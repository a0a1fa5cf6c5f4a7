package ru.synovia.urait.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * toc is an ArrayList of Serializable entries, so it round-trips through
 * com.gallelio.util.Utils.toString and fromString.
 */
public class TocModel implements Serializable {
    public ArrayList<Toc> toc = new ArrayList<>();

    public static class Toc implements Serializable {
        public String text;
        public ArrayList<Toc> items;
    }
}
