/*
 * Builds a GET search URL from the query text, page, availability flag and type, and sends it
 * through BaseApi. The parsed SearchModel is delivered unless its body reports an expired token.
 */
package ru.synovia.urait.api;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;

import ru.synovia.urait.core.BaseApi;
import ru.synovia.urait.core.ICallBackTApi;
import ru.synovia.urait.core.RequestException;
import ru.synovia.urait.model.SearchModel;
import ru.synovia.urait.utils.Utils;

public class SearchApi extends BaseApi<SearchModel> {

    public SearchApi(Context context) {
        super(context);
    }

    @Override
    protected boolean needAuthorization() {
        // This is evaluated only once, inside the BaseApi constructor after mContext is set, so a
        // token saved later does not add authorization to this instance.
        return !Utils.getSharedPreferences(mContext).getString("access_token","").isEmpty();
    }

    public SearchApi request(String query,int page, int aviable,String stype){
        url = SERVER + "search";
        // Trace: query java with an empty stype gives search?query=java&page=1&aviable=0. An empty
        // query with stype book gives search?stype=book&page=... With both empty the URL still
        // gets ?query=, so the & parameters that follow come after a ?.
        if(stype.equals("") || !query.equals(""))
            url += "?query="+Uri.encode(query);
        if(!stype.equals(""))
            url += (query.equals("") ? "?" : "&") + "stype="+Uri.encode(stype);
        url +="&page="+page;
        url +="&aviable="+aviable;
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
    protected void parseThreade(int code, String result, ICallBackTApi<SearchModel> callBackApi) {
        if(code==200){
            SearchModel model = new Gson().fromJson(result, SearchModel.class);
            if(tokenIsValid(model.code)){
                callBackApi.onComplete(model,mContext);
            }
        }else{
            callBackApi.onException(new RequestException("Error server "+code),mContext);
        }
    }
}
