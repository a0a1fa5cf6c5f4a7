/*
 * Sends the user's first name, last name and patronymic as a POST to user/profile, the same path
 * that ProfileApi reads with GET. A 200 is parsed into ProfileUpdateModel and passed on only when
 * tokenIsValid accepts its code. Any other code calls onException.
 */
package ru.synovia.urait.api;

import android.content.Context;

import com.google.gson.Gson;
import com.koushikdutta.async.http.BasicNameValuePair;

import ru.synovia.urait.core.BaseApi;
import ru.synovia.urait.core.ICallBackTApi;
import ru.synovia.urait.core.RequestException;
import ru.synovia.urait.model.ProfileUpdateModel;

/**
 * Saves the names of the logged-in user.
 */
public class ProfileUpdateApi extends BaseApi<ProfileUpdateModel> {

    public ProfileUpdateApi(Context context) {
        super(context);
    }

    /**
     * All three names are sent on every call, so a field left out is sent as whatever value the
     * caller passes.
     */
    public ProfileUpdateApi request(String firstName, String lastName, String patronymic){
        url = SERVER + "user/profile";
        POSTParams.add(new BasicNameValuePair("first_name", firstName));
        POSTParams.add(new BasicNameValuePair("last_name", lastName));
        POSTParams.add(new BasicNameValuePair("patronymic", patronymic));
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
    protected void parseThreade(int code, String resultJson, ICallBackTApi<ProfileUpdateModel> callBackApi) {
        if(code == 200){
            ProfileUpdateModel model = new Gson().fromJson(resultJson, ProfileUpdateModel.class);
            // A rejected token leaves both callbacks uncalled here.
            if(tokenIsValid(model.code))
                callBackApi.onComplete(model,mContext);
        }else{
            callBackApi.onException(new RequestException("Error server "+code, code),mContext);
        }
    }
}
