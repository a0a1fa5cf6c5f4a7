/*
 * Describes an audiobook as a name and an ordered chapter list that starts empty. Each chapter
 * carries its title, duration and URL as strings.
 */
package ru.synovia.urait.model;

import java.io.Serializable;
import java.util.ArrayList;

public class AudiobookModel implements Serializable {

    public String Name;

    public ArrayList<ChapterModel> Chapters = new ArrayList<>();

    public class ChapterModel implements Serializable{

        public String Title;
        public String Duration;
        public String Url;
    }

}
