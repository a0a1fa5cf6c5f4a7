/*
 * Fetches the table of contents for one content item with a GET request. It passes the parsed
 * TocModel to the callback, or a RequestException that carries the status.
 */
package ru.synovia.urait.api;

import android.content.Context;

import com.google.gson.Gson;

import ru.synovia.urait.core.BaseApi;
import ru.synovia.urait.core.ICallBackTApi;
import ru.synovia.urait.core.RequestException;
import ru.synovia.urait.model.TocModel;

public class TocApi extends BaseApi<TocModel> {

    public TocApi(Context context) {
        super(context);
    }

    public TocApi request(String content_id){
        // content_id is concatenated into the path as given, without encoding, so it must already
        // be a valid path segment.
        url = SERVER + "content/"+content_id+"/toc";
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
    protected void parseThreade(int code, String resultJson, ICallBackTApi<TocModel> callBackApi) {
        if(code == 200){
            TocModel tocModel = new Gson().fromJson(resultJson,TocModel.class);
            // The body's token code is not checked here, so an expired-token reply reaches
            // onComplete like any other reply.
            callBackApi.onComplete(tocModel,mContext);
        }else{
            callBackApi.onException(new RequestException("Error server "+code),mContext);
        }
    }
}
