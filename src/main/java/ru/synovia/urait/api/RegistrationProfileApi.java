/*
 * Sends the second registration step as a multipart POST. request() sets the URL and form fields,
 * run() hands them to BaseApi's POST path, and parseThreade() turns the reply into a
 * RegistrationProfileModel for the callback. The email and token saved earlier in shared
 * preferences go out together with the user's names and passwords.
 */
package ru.synovia.urait.api;

import android.content.Context;

import com.google.gson.Gson;
import com.koushikdutta.async.http.BasicNameValuePair;

import ru.synovia.urait.core.BaseApi;
import ru.synovia.urait.core.ICallBackTApi;
import ru.synovia.urait.core.RequestException;
import ru.synovia.urait.model.RegistrationProfileModel;
import ru.synovia.urait.utils.Utils;

public class RegistrationProfileApi extends BaseApi<RegistrationProfileModel> {

    public RegistrationProfileApi(Context context) {
        super(context);
    }

    /**
     * Each call appends seven pairs to POSTParams without clearing it, so use a fresh instance for
     * each submission. A preference that was never saved is sent as an empty string.
     */
    public RegistrationProfileApi request(String f_name, String l_name, String patronymic, String password, String password_repeat){
        url = SERVER + "registration-profile";
        POSTParams.add(new BasicNameValuePair("first_name", f_name));
        POSTParams.add(new BasicNameValuePair("last_name", l_name));
        POSTParams.add(new BasicNameValuePair("patronymic", patronymic));
        POSTParams.add(new BasicNameValuePair("password_new", password));
        POSTParams.add(new BasicNameValuePair("password_repeat", password_repeat));
        POSTParams.add(new BasicNameValuePair("email", Utils.getSharedPreferences(mContext).getString("email registration","")));
        POSTParams.add(new BasicNameValuePair("token", Utils.getSharedPreferences(mContext).getString("token_registration","")));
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

    /**
     * A non-200 status becomes a RequestException whose message holds the status, for example
     * Error server 400. The body is not checked for an expired token here.
     */
    @Override
    protected void parseThreade(int code, String resultJson, ICallBackTApi<RegistrationProfileModel> callBackApi) {
        if(code == 200)
            callBackApi.onComplete(new Gson().fromJson(resultJson,RegistrationProfileModel.class),mContext);
        else
            callBackApi.onException(new RequestException("Error server "+code),mContext);
    }

}
