/*
 * Records one reading session of a content item (start and end file and percentage, open and close
 * time, how it closed) and keeps it in a list stored under "stats" in Paper's default book. Each
 * setter assigns its field and then calls saveStats, so every change is written at once. saveStats
 * overwrites the last stored entry while that entry is unfinished and otherwise appends this
 * object. setClose_type marks the session finished, so the next save starts a new entry. toJSON
 * gives a JSON form only when the required fields are set.
 */
package com.gallelio.model;

import io.paperdb.Paper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import trikita.log.Log;

public class StatsModel {
    public String file_start;
    public String file_end;
    public int percent_start;
    public int percent_end;
    public String content_id;
    public String open_date;
    public String close_date;
    public String close_type;
    /**
     * Epoch milliseconds of the most recent save.
     */
    public long lastUpdate;
    /**
     * Set to true only by setClose_type.
     */
    public boolean isComplite;

    public final static String CLOSE_BOOK = "closebook";
    public final static String TIME_OUT = "timeout";

    @Override
    public String toString() {
        // The class does not override hashCode, so the hash tells separate instances apart.
        return "STATS_MODEL" + "\n" +
                "file_start " + file_start + "\n" +
                "file_end " + file_end + "\n" +
                "percent_start " + percent_start + "\n" +
                "percent_end " + percent_end + "\n" +
                "content_id " + content_id + "\n" +
                "open_date " + open_date + "\n" +
                "close_date " + close_date + "\n" +
                "close_type " + close_type + "\n" +
                "lastUpdate " + lastUpdate + "\n" +
                "isComplite " + isComplite + "\n" +
                "hash " + hashCode() + "\n";
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();

        try {
            // Percentages are always written. A null close_type removes its key instead of
            // failing.
            if (file_start == null || file_end == null || file_end == null || content_id == null || open_date == null || close_date == null)
                return null;

            json.put("file_start", file_start);
            json.put("file_end", file_end);
            json.put("percent_start", percent_start);
            json.put("percent_end", percent_end);
            json.put("content_id", content_id);
            json.put("open_date", open_date);
            json.put("close_date", close_date);
            json.put("close_type", close_type);
        } catch (JSONException e) {
            // The partly filled object is still returned.
            Log.e(e);
        }

        return json;
    }


    public void saveStats() {
        lastUpdate = (new Date()).getTime();
        // When nothing is stored yet, the empty default list is used.
        ArrayList<StatsModel> stats = Paper.book().read("stats", new ArrayList<StatsModel>());

        // An unfinished last session is updated in place instead of adding a new entry
        if (stats.size() > 0 && !stats.get(stats.size() - 1).isComplite) {
            // The stored entry is a separate deserialized object, so each field, including
            // isComplite and lastUpdate, is copied into it. For example, with [A finished, B
            // unfinished] B is overwritten and the size stays 2.
            stats.get(stats.size() - 1).file_start = file_start;
            stats.get(stats.size() - 1).file_end = file_end;
            stats.get(stats.size() - 1).percent_start = percent_start;
            stats.get(stats.size() - 1).percent_end = percent_end;
            stats.get(stats.size() - 1).content_id = content_id;
            stats.get(stats.size() - 1).open_date = open_date;
            stats.get(stats.size() - 1).close_date = close_date;
            stats.get(stats.size() - 1).close_type = close_type;
            stats.get(stats.size() - 1).isComplite = isComplite;
            stats.get(stats.size() - 1).lastUpdate = lastUpdate;

            Paper.book().write("stats", stats);
        } else {
            // With [A finished], this object becomes a second entry. The whole list is written
            // back on every save.
            stats.add(this);
            Paper.book().write("stats", stats);
        }

    }

    public void setFile_start(String param) {
        file_start = param;
        saveStats();
    }

    public void setFile_end(String param) {
        file_end = param;
        saveStats();
    }

    public void setPercent_start(int param) {
        percent_start = param;
        saveStats();
    }

    public void setPercent_end(int param) {
        percent_end = param;
        saveStats();
    }

    public void setContent_id(String param) {
        content_id = param;
        saveStats();
    }

    public void setOpen_date(long param) {
        // DateFormat.format takes the long as epoch milliseconds in the device's default time
        // zone, so 0 in UTC gives "1970-01-01 00:00:00".
        open_date = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(param);
        saveStats();
    }

    public void setClose_date(long param) {
        close_date = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(param);
        saveStats();
    }

    public void setClose_type(String param) {
        close_type = param;
        // setClose_date already saves once with isComplite still false, which updates or appends
        // the open entry. The second save below then finds that same entry still unfinished and
        // marks it finished.
        setClose_date((new Date()).getTime());
        isComplite = true;
        saveStats();
    }

}
