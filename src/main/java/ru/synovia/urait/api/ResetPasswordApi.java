/*
 * Changes the signed-in user's password. request() sets the URL and the current, new and repeated
 * passwords as POST fields, and run() sends them through BaseApi with a Bearer header when an
 * access token is stored. The reply is parsed into a ChangePasswordModel and passed to the
 * callback, unless its body code reports an expired token.
 */
package ru.synovia.urait.api;

import android.content.Context;

import com.google.gson.Gson;
import com.koushikdutta.async.http.BasicNameValuePair;

import ru.synovia.urait.core.BaseApi;
import ru.synovia.urait.core.ICallBackTApi;
import ru.synovia.urait.core.RequestException;
import ru.synovia.urait.model.ChangePasswordModel;

public class ResetPasswordApi extends BaseApi<ChangePasswordModel> {

    public ResetPasswordApi(Context context) {
        super(context);
    }

    public ResetPasswordApi request(String password, String password_new, String password_repeat){
        url = SERVER + "user/reset-password";
        POSTParams.add(new BasicNameValuePair("password", password));
        POSTParams.add(new BasicNameValuePair("password_new", password_new));
        POSTParams.add(new BasicNameValuePair("password_repeat", password_repeat));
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
    protected void parseThreade(int code, String result, ICallBackTApi<ChangePasswordModel> callBackApi) {
        if(code == 200) {
            ChangePasswordModel model = new Gson().fromJson(result, ChangePasswordModel.class);
            // When tokenIsValid returns false, no callback fires here. BaseApi refreshes the token
            // and, if that succeeds, calls run() again, which reposts the same fields.
            if(tokenIsValid(model.code)) {
                callBackApi.onComplete(model,mContext);
            }
        } else if(code == 304){
            // НЕ обновлен
        } else {
            callBackApi.onException(new RequestException("Error server " + code, code), mContext);
        }
    }
}
