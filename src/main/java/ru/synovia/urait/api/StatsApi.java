/*
 * Uploads collected reading statistics in one POST. request() serialises each StatsModel into a
 * JSON array and builds an MD5 hash over a fixed prefix plus each entry's content id, open date
 * and close date; both are sent as form fields. Internet checking is turned off in the
 * constructor, so an offline upload fails through onException and no connectivity dialog is shown.
 */
package ru.synovia.urait.api;

import android.content.Context;

import com.gallelio.model.StatsModel;
import com.google.gson.Gson;
import com.koushikdutta.async.http.BasicNameValuePair;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.synovia.urait.core.BaseApi;
import ru.synovia.urait.core.ICallBackTApi;
import ru.synovia.urait.core.RequestException;
import ru.synovia.urait.model.StatsResultModel;
import ru.synovia.urait.utils.Utils;

import trikita.log.Log;

public class StatsApi extends BaseApi<StatsResultModel> {

    public StatsApi(Context context) {
        super(context);
        isNeedCheckInternet = false;
    }

    public StatsApi request(List<StatsModel> statsModelList){
        url = SERVER + "stats";
        JSONArray arr = new JSONArray();
        String content = "STATS_HASH_SALT";
        // Entries whose toJSON returns null are left out of both the array and the hash, which
        // keeps the two in step. For ids 5 and 7 the hashed text is the prefix followed by
        // :5:open:close:7:open:close.
        for(StatsModel sm : statsModelList) {
            JSONObject jsonObject = sm.toJSON();
            if(jsonObject != null){
                content += ":"+sm.content_id+":"+sm.open_date+":"+sm.close_date;
                arr.put(jsonObject);
            }
        }
        Log.d("md5", Utils.md5(content));
        POSTParams.add(new BasicNameValuePair("mobile_stats", arr.toString()));
        POSTParams.add(new BasicNameValuePair("hash", Utils.md5(content)));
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
        return false;
    }

    @Override
    protected void parseThreade(int code, String resultJson, ICallBackTApi<StatsResultModel> callBackApi) {
        // The error path passes the status as the exception's code but leaves it out of the
        // message.
        if(code == 200) {
            StatsResultModel model = new Gson().fromJson(resultJson, StatsResultModel.class);
            if(tokenIsValid(model.code)) {
                callBackApi.onComplete(model,mContext);
            }
        }else
            callBackApi.onException(new RequestException("Error server",code),mContext);
    }

}
