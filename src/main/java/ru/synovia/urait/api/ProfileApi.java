/*
 * Loads the logged-in user's profile with an authorized GET on user/profile. A 200 is parsed into
 * ProfileModel and passed on only when tokenIsValid accepts its code; any other code calls
 * onException.
 */
package ru.synovia.urait.api;

import android.content.Context;

import com.google.gson.Gson;

import ru.synovia.urait.core.BaseApi;
import ru.synovia.urait.core.ICallBackTApi;
import ru.synovia.urait.core.RequestException;
import ru.synovia.urait.model.ProfileModel;

/**
 * The profile of the logged-in user.
 */
public class ProfileApi extends BaseApi<ProfileModel> {

    public ProfileApi(Context context) {
        super(context);
    }

    public ProfileApi request(){
        url = SERVER + "user/profile";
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
    protected void parseThreade(int code, String resultJson, ICallBackTApi<ProfileModel> callBackApi) {
        if(code == 200){
            ProfileModel model = new Gson().fromJson(resultJson, ProfileModel.class);
            // A rejected token leaves both callbacks uncalled here.
            if(tokenIsValid(model.code))
                callBackApi.onComplete(model,mContext);
        }else{
            callBackApi.onException(new RequestException("Error server "+code, code),mContext);
        }
    }
}
