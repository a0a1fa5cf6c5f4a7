/*
 * Ends the user's session with an authorized POST to user/logout. A 200 is parsed into LogoutModel
 * and passed on only when tokenIsValid accepts its code; any other code calls onException.
 */
package ru.synovia.urait.api;

import android.content.Context;

import com.google.gson.Gson;

import ru.synovia.urait.core.BaseApi;
import ru.synovia.urait.core.ICallBackTApi;
import ru.synovia.urait.core.RequestException;
import ru.synovia.urait.model.LogoutModel;

/**
 * Ends the session on the server; its tokens stop working.
 */
public class LogoutApi extends BaseApi<LogoutModel> {

    public LogoutApi(Context context) {
        super(context);
    }

    public LogoutApi request(){
        url = SERVER + "user/logout";
        return this;
    }

    @Override
    public void run() {
        // No POST parameters are added; the session is named by the authorization alone.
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
    protected void parseThreade(int code, String resultJson, ICallBackTApi<LogoutModel> callBackApi) {
        if(code == 200){
            LogoutModel model = new Gson().fromJson(resultJson, LogoutModel.class);
            // If tokenIsValid rejects the code, no callback is called from here.
            if(tokenIsValid(model.code))
                callBackApi.onComplete(model,mContext);
        }else{
            callBackApi.onException(new RequestException("Error server "+code, code),mContext);
        }
    }
}
