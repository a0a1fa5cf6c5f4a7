/*
 * Loads the books of one author with an unauthorized GET on author/{id}/books. A 200 body is
 * parsed as a JSON array of FolderContentsModel.BooksModel; any other code calls onException.
 */
package ru.synovia.urait.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import ru.synovia.urait.core.BaseApi;
import ru.synovia.urait.core.ICallBackTApi;
import ru.synovia.urait.core.RequestException;
import ru.synovia.urait.model.FolderContentsModel;

/**
 * All books of one author. The answer is a JSON array.
 */
public class AuthorApi extends BaseApi<ArrayList<FolderContentsModel.BooksModel>> {

    public AuthorApi(Context context) {
        super(context);
    }

    public AuthorApi request(String ebs_user_id){
        // The id is put into the path as given, for example "42" gives author/42/books.
        url = SERVER + "author/" + ebs_user_id + "/books";
        return this;
    }

    @Override
    public void run() {
        baseRequestGet();
    }

    @Override
    protected boolean lastModified() {
        return false;
    }

    @Override
    protected boolean needAuthorization() {
        return false;
    }

    @Override
    protected void parseThreade(int code, String resultJson, ICallBackTApi<ArrayList<FolderContentsModel.BooksModel>> callBackApi) {
        if(code == 200){
            // A TypeToken keeps the element type, which erasure would remove. Without it Gson
            // would build maps instead of BooksModel objects.
            ArrayList<FolderContentsModel.BooksModel> model = new Gson().fromJson(resultJson, new TypeToken<ArrayList<FolderContentsModel.BooksModel>>(){}.getType());
            callBackApi.onComplete(model,mContext);
        }else{
            callBackApi.onException(new RequestException("Error server "+code, code),mContext);
        }
    }
}
