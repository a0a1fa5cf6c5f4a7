/*
 * Asks, through an authorized GET on content/{id}/epub-check, whether the EPUB of a book may be
 * downloaded. A 200 is parsed into CheckEpubModel and passed on only when tokenIsValid accepts its
 * code. Any other HTTP code calls onException.
 */
package ru.synovia.urait.api;

import android.content.Context;

import com.google.gson.Gson;

import ru.synovia.urait.core.BaseApi;
import ru.synovia.urait.core.ICallBackTApi;
import ru.synovia.urait.core.RequestException;
import ru.synovia.urait.model.CheckEpubModel;

/**
 * Asks whether the user may download the EPUB of a book: code 0 yes, 3 not for technical
 * reasons, any other code no, with a result text.
 */
public class EpubChecktApi extends BaseApi<CheckEpubModel> {

    public EpubChecktApi(Context context) {
        super(context);
    }

    public EpubChecktApi request(String contentId){
        url = SERVER + "content/" + contentId + "/epub-check";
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
    protected void parseThreade(int code, String resultJson, ICallBackTApi<CheckEpubModel> callBackApi) {
        if(code == 200){
            CheckEpubModel model = new Gson().fromJson(resultJson, CheckEpubModel.class);
            // The allow or deny answer is in the model, so a 200 reaches onComplete even when the
            // download is refused. A rejected token calls neither callback here.
            if(tokenIsValid(model.code))
                callBackApi.onComplete(model,mContext);
        }else{
            callBackApi.onException(new RequestException("Error server "+code, code),mContext);
        }
    }
}
