/*
 * Fetches one book card with an authorized GET on content/{contentId}. A 200 is parsed into
 * BookModel and passed to onComplete; any other code calls onException.
 */
package ru.synovia.urait.api;

import android.content.Context;

import com.google.gson.Gson;

import ru.synovia.urait.core.BaseApi;
import ru.synovia.urait.core.ICallBackTApi;
import ru.synovia.urait.core.RequestException;
import ru.synovia.urait.model.BookModel;

/**
 * The book card of one content item. With a token the answer tells whether this user may download
 * it.
 */
public class ContentApi extends BaseApi<BookModel> {

    public ContentApi(Context context) {
        super(context);
    }

    public ContentApi request(String contentId){
        url = SERVER + "content/" + contentId;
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
    protected void parseThreade(int code, String resultJson, ICallBackTApi<BookModel> callBackApi) {
        if(code == 200){
            // The model's code is not checked through tokenIsValid, so a 200 always reaches
            // onComplete.
            BookModel model = new Gson().fromJson(resultJson, BookModel.class);
            callBackApi.onComplete(model,mContext);
        }else{
            callBackApi.onException(new RequestException("Error server "+code, code),mContext);
        }
    }
}
