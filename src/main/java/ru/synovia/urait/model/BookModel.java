/*
 * Holds a book's catalog data as public fields: title, ISBN, link, description, download and type
 * flags, year, and lists of associated items, authors, schools and themes. It has no logic of its
 * own apart from the AuthorModel constructor.
 */
package ru.synovia.urait.model;

import java.io.Serializable;
import java.util.List;

public class BookModel implements Serializable {

    public String bname;
    public String isbn;
    public String link;

    public String grif_name;
    public String bdescription;
    public boolean can_download;
    public int enable_type_id;
    /**
     * Boxed Boolean, so null can stand for a missing value, unlike the primitive can_download.
     */
    public Boolean cover_exists;
    public List<AssociatedModel> associated;
    public List<AuthorModel> authors;

    public String Bautor;
    public String Byear;
    public List<SchoolModel> schools;
    public List<TagModel> themes;

    /**
     * A non-static inner class, so each instance is bound to an enclosing BookModel.
     */
    public class AssociatedModel {
        public String content_id;
        public String link;
        public String name;
    }

    public class TagModel {

        public String bstype_id;
        public String bstype_name;
    }

    public class SchoolModel {

        public String fname;
    }

    /**
     * Static, so it can be built without a BookModel. DownloadedBookModel.getAuthor builds these
     * directly from its stored author string.
     */
    public static class AuthorModel {
        public String ebs_user_id;
        public String FullName;

        public AuthorModel(String ebs_user_id, String fullName) {
            this.ebs_user_id = ebs_user_id;
            FullName = fullName;
        }
    }

}
