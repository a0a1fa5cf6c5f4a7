/*
 * Fetches an audiobook with a GET that carries a demo flag. Authorization is required. A 200 is
 * parsed into AudiobookModel and passed on; any other code calls onException.
 */
package ru.synovia.urait.api;

import android.content.Context;

import com.google.gson.Gson;

import ru.synovia.urait.core.BaseApi;
import ru.synovia.urait.core.ICallBackTApi;
import ru.synovia.urait.core.RequestException;
import ru.synovia.urait.model.AudiobookModel;

/**
 * The audiobook of a book: the demo chapter, or the full chapter list.
 */
public class AudiobookApi extends BaseApi<AudiobookModel> {

    public AudiobookApi(Context context) {
        super(context);
    }

    public AudiobookApi request(boolean demo){
        // The boolean becomes 1 or 0 in the query, for example demo=1 for the demo chapter.
        url = SERVER + "audiobook?demo=" + (demo ? 1 : 0);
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
    protected void parseThreade(int code, String resultJson, ICallBackTApi<AudiobookModel> callBackApi) {
        if(code == 200){
            AudiobookModel model = new Gson().fromJson(resultJson, AudiobookModel.class);
            // Unlike most requests here, the model's code is not checked through tokenIsValid.
            callBackApi.onComplete(model,mContext);
        }else{
            callBackApi.onException(new RequestException("Error server "+code, code),mContext);
        }
    }
}
