/*
 * Requests one page of a folder's books with an authorized GET. A 200 is parsed into
 * FolderContentsModel and passed on only when tokenIsValid accepts its code. Any other HTTP code
 * calls onException.
 */
package ru.synovia.urait.api;

import android.content.Context;

import com.google.gson.Gson;

import java.util.Locale;

import ru.synovia.urait.core.BaseApi;
import ru.synovia.urait.core.ICallBackTApi;
import ru.synovia.urait.core.RequestException;
import ru.synovia.urait.model.FolderContentsModel;

/**
 * One page (from 1) of the books of a folder, in the given order; count is the folder's total.
 */
public class FoldersContentsApi extends BaseApi<FolderContentsModel> {

    /**
     * Each constant's lower-case name is sent as the sort value.
     */
    public enum Sort { NAME, AUTHOR, YEAR, DATE }

    public FoldersContentsApi(Context context) {
        super(context);
    }

    public FoldersContentsApi request(String folderId, int page, Sort sort){
        // Locale.ROOT keeps the lower-casing the same on every device. For example, folder "12",
        // page 2 and AUTHOR give folder/12/books?page=2&sort=author.
        url = SERVER + "folder/" + folderId + "/books?page=" + page + "&sort=" + sort.name().toLowerCase(Locale.ROOT);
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
        return true;
    }

    @Override
    protected void parseThreade(int code, String resultJson, ICallBackTApi<FolderContentsModel> callBackApi) {
        if(code == 200){
            FolderContentsModel model = new Gson().fromJson(resultJson, FolderContentsModel.class);
            if(tokenIsValid(model.code))
                callBackApi.onComplete(model,mContext);
        }else{
            callBackApi.onException(new RequestException("Error server "+code, code),mContext);
        }
    }
}
