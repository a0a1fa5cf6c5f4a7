/*
 * Room entity for a book kept on the device. It holds catalog fields, dates, the stored table of
 * contents and authors packed into one string. setAuthor writes that string from AuthorModel
 * objects. getAuthorString and getAuthor parse it back, so all three rely on the same "id@name%"
 * layout.
 */
package ru.synovia.urait.model;

import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import trikita.log.Log;

@Entity
public class DownloadedBookModel implements Serializable {
    /**
     * With autoGenerate, a uid of 0 on insert lets Room assign the next id.
     */
    @PrimaryKey(autoGenerate = true)
    public long uid;

    public String title;
    public String isbn;

    public String link;

    public String grif_name;
    public String bdescription;

    @ColumnInfo(name = "canDownload") public boolean canDownload;
    @ColumnInfo(name = "enable_type_id") public int enable_type_id;
    @ColumnInfo(name = "cover_exists") public Boolean cover_exists;

    public long currDate;
    public long availableTo;

    @ColumnInfo(name = "contentId")
    public String contentId;

    // entries "id@name%" for every author
    public String author = "";

    public String Byear;

    //Оглавление
    public String toc;
    public long timeLastOpen;

    /**
     * A null list leaves the field as "". Authors (12, A) and (34, B) give "12@A%34@B%".
     */
    public void setAuthor(@Nullable List<BookModel.AuthorModel> list){
        author = "";
        if (null == list) return;
        for (BookModel.AuthorModel model: list){
            author += model.ebs_user_id +  "@" + model.FullName+ "%";
        }
        Log.d("setAuthor",author);
    }

    public String getAuthorString(){
        String authorOut = "";
        try {
            // split drops trailing empty strings, so "12@A%34@B%" yields "12@A" and "34@B". An
            // entry without "@" throws inside the inner try, and that author is skipped.
            for (String authorOne : author.split("%")){
                try {
                    authorOut += authorOne.split("@")[1] +", ";
                }catch (Exception e){
                    Log.e( e );
                }
            }
            // Cuts the final ", " so the result is "A, B". When no author was added, substring(0,
            // -2) throws, the outer catch logs it, and "" is returned.
            authorOut = authorOut.substring(0,authorOut.length()-2);
        }catch (Exception e){
            Log.e( e );
        }
        return authorOut;
    }

    /**
     * Entries lacking "@" are logged and skipped. A name containing "@" or "%" is cut at that
     * character.
     */
    public List<BookModel.AuthorModel> getAuthor(){
        List<BookModel.AuthorModel> list = new ArrayList<>();
        try {
            for (String authorOne : author.split("%")){
                try {
                    list.add(new BookModel.AuthorModel(authorOne.split("@")[0],authorOne.split("@")[1]));
                }catch (Exception e){
                    Log.e( e );
                }
            }
        }catch (Exception e){
            Log.e( e );
        }
        return list;
    }
}
