/*
 * Posts a content_id to the cart/add endpoint with authorization. A 200 is parsed into
 * AddtocardModel and passed on only when tokenIsValid accepts its code. Any other HTTP code calls
 * onException.
 */
package ru.synovia.urait.api;

import android.content.Context;

import com.google.gson.Gson;
import com.koushikdutta.async.http.BasicNameValuePair;

import ru.synovia.urait.core.BaseApi;
import ru.synovia.urait.core.ICallBackTApi;
import ru.synovia.urait.core.RequestException;
import ru.synovia.urait.model.AddtocardModel;

/**
 * Adds a book to the cart on the site; the answer names the page to open.
 */
public class AddToCardApi extends BaseApi<AddtocardModel> {

    public AddToCardApi(Context context) {
        super(context);
    }

    public AddToCardApi request(String contentId){
        url = SERVER + "cart/add";
        // The contentId goes into the POST body, not the address.
        POSTParams.add(new BasicNameValuePair("content_id", contentId));
        return this;
    }

    @Override
    public void run() {
        baseRequestPost();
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
    protected void parseThreade(int code, String resultJson, ICallBackTApi<AddtocardModel> callBackApi) {
        if(code == 200){
            AddtocardModel model = new Gson().fromJson(resultJson, AddtocardModel.class);
            // When tokenIsValid returns false, this method calls neither callback.
            if(tokenIsValid(model.code))
                callBackApi.onComplete(model,mContext);
        }else{
            callBackApi.onException(new RequestException("Error server "+code, code),mContext);
        }
    }
}
