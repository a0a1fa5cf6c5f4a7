/*
 * Prepares a token request with request (e-mail and password) or requestRefresh (stored refresh
 * token), then sends it as a POST from run. The answer is parsed leniently. A 200 carrying an
 * access token stores both tokens and calls onComplete. Any other answer calls onException. Each
 * builder appends to POSTParams, so one object should serve one request.
 */
package ru.synovia.urait.api;

import android.content.Context;

import com.google.gson.Gson;
import com.koushikdutta.async.http.BasicNameValuePair;

import ru.synovia.urait.core.BaseApi;
import ru.synovia.urait.core.ICallBackTApi;
import ru.synovia.urait.core.RequestException;
import ru.synovia.urait.model.AccessTokenModel;
import ru.synovia.urait.utils.Utils;

/**
 * Gets a token pair at SERVER_OAUTH, by e-mail and password or by the stored refresh token. A
 * new pair is stored under "access_token" and "refresh_token"; a refusal comes as an exception
 * with the server's text.
 */
public class AccessTokenApi extends BaseApi<AccessTokenModel> {

    public AccessTokenApi(Context context) {
        super(context);
    }

    public AccessTokenApi request(String email, String password){
        url = SERVER_OAUTH;
        POSTParams.add(new BasicNameValuePair("grant_type", "password"));
        POSTParams.add(new BasicNameValuePair("username", email));
        POSTParams.add(new BasicNameValuePair("password", password));
        return this;
    }

    public AccessTokenApi requestRefresh(){
        url = SERVER_OAUTH;
        POSTParams.add(new BasicNameValuePair("grant_type", "refresh_token"));
        // The refresh token is the one saved by an earlier successful token answer.
        POSTParams.add(new BasicNameValuePair("refresh_token", Utils.getSharedPreferences(mContext).getString("refresh_token", "")));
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
    protected void parseThreade(int code, String resultJson, ICallBackTApi<AccessTokenModel> callBackApi) {
        AccessTokenModel model = null;
        try {
            // Gson throws a RuntimeException such as JsonSyntaxException on a body that is not
            // JSON. The model then stays null, and the generic error below is reported.
            model = new Gson().fromJson(resultJson, AccessTokenModel.class);
        } catch (RuntimeException e) {
            // not JSON: reported below by the HTTP code
        }
        // A 200 whose body has no access_token still counts as a failure. It reports
        // error_description if present, otherwise "Error server 200".
        if(code == 200 && model != null && model.access_token != null){
            // commit writes synchronously, so code run from onComplete already reads the new
            // tokens.
            Utils.getSharedPreferencesEditor(mContext)
                    .putString("access_token", model.access_token)
                    .putString("refresh_token", model.refresh_token)
                    .commit();
            callBackApi.onComplete(model,mContext);
        }else if(model != null && model.error_description != null){
            callBackApi.onException(new RequestException(model.error_description, code),mContext);
        }else{
            callBackApi.onException(new RequestException("Error server "+code, code),mContext);
        }
    }
}
