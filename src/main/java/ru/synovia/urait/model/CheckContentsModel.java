/*
 * Carries a check reply's code and result, plus one access entry per content item. Each entry
 * holds the availability end, current date, content id and download flag. The entry list starts
 * empty rather than null.
 */
package ru.synovia.urait.model;

import java.io.Serializable;
import java.util.ArrayList;

public class CheckContentsModel implements Serializable {

    public int code;
    public String result;
    public ArrayList<AccessesModel> accesses = new ArrayList<>();

    public class AccessesModel {
        public String available_to;
        public boolean can_download;
        public String content_id;
        public String curr_date;
    }

}
