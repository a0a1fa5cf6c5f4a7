/*
 * Shared request machinery for the API classes. A subclass sets url and POSTParams in its
 * request() method, the caller sets a callback, and run() calls baseRequestGet or baseRequestPost;
 * these check connectivity, add conditional and Bearer headers, and send the call through Ion. The
 * asynchronous reply passes through isException and parse, which handles 304 and stores
 * Last-Modified, and then reaches the subclass's parseThreade. Connectivity dialogs are
 * coordinated through a static flag on BaseActivity that every instance shares.
 */
package ru.synovia.urait.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonParseException;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.NameValuePair;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import ru.synovia.urait.api.Logout;
import ru.synovia.urait.utils.Utils;

import trikita.log.Log;

public abstract class BaseApi<T> {
    /**
     * The base URL can be overridden with the api.server system property. Each endpoint path,
     * including the OAuth one below, is appended directly to it, so it must end with a slash.
     */
    public static final String SERVER = System.getProperty("api.server", "https://api.publisher.example/");
    public static final String SERVER_OAUTH = SERVER + "oauth/access-token";

    /**
     * When false, an offline request fails at once and the connectivity dialog is not shown.
     */
    protected boolean isNeedCheckInternet = true;

    protected ICallBackTApi<T> callBackApi;

    protected String url;

    protected List<NameValuePair> POSTParams = new ArrayList<>();

    protected boolean isNeedShowAlert = true;

    protected Context mContext;

    /**
     * Both flags are read from the abstract hooks at construction. Overrides therefore must not
     * depend on subclass fields, which are not yet initialised at that point. mContext is assigned
     * first, so the hooks may read preferences.
     */
    private boolean isNeedAuthorization;
    private final boolean isLastModified;


    public BaseApi(Context context) {
        mContext= context;
        isNeedAuthorization = needAuthorization();
        isLastModified = lastModified();
    }

    public BaseApi setCallBackApi(ICallBackTApi<T> callBackApi){
        this.callBackApi = callBackApi;
        return this;
    }

    protected abstract void parseThreade(int typeRequest,String result, ICallBackTApi<T> callBackApi);
    protected abstract boolean lastModified();
    protected abstract boolean needAuthorization();
    public abstract void run();


    protected void baseRequestGet(){
        // The offline branch runs before the null checks, so a callback must be set before run()
        // even when there is no connection. With isLastModified set, being offline is reported as
        // onComplete(null), the same signal as a 304.
        if (!checkInternet(mContext)) {
            if(isLastModified)
                callBackApi.onComplete(null,mContext);
            else
                callBackApi.onException(new RequestException("Отсутствует интернет", RequestException.CODE_ERROR_NO_INTERNET), mContext);
            return;
        }

        // RUN
        if(callBackApi==null) throw new NullPointerException("callBackApi is NULL");
        if(url==null || url.length()==0) throw new NullPointerException("url is NULL");

        Log.d("url reques GET", url);

        Builders.Any.B b = Ion.with(mContext).load("GET", url);


        if(isLastModified){
            Log.d("If-Modified-Since",getLastTimeByUrl(url));
            b.addHeader("If-Modified-Since", getLastTimeByUrl(url));
        }

        // The Authorization header is added only when the subclass asked for it and an access
        // token is stored; otherwise the request goes out unauthenticated.
        if(isNeedAuthorization && !Utils.getSharedPreferences(mContext).getString("access_token","").isEmpty())
            b.addHeader("Authorization","Bearer "+Utils.getSharedPreferences(mContext).getString("access_token",""));

        ((Builders.Any.B)b.noCache()).asString().withResponse().setCallback(new FutureCallback<Response<String>>(){
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                // isException reports any non-null exception to the callback itself and returns
                // true, so nothing else runs for that reply.
                if(isException(e,callBackApi)) return;
                if(result != null)
                    parse(result,"GET");
                else {
                    Log.e("Unknown error");
                    callBackApi.onException(new RequestException("Unknown error"), mContext);
                }
            }
        });
    }

    protected void baseRequestPost() {
        if (!checkInternet(mContext)) {
            if(isLastModified)
                callBackApi.onComplete(null,mContext);
            else
                callBackApi.onException(new RequestException("Отсутствует интернет", RequestException.CODE_ERROR_NO_INTERNET), mContext);
            return;
        }
        // RUN
        if(callBackApi==null) throw new NullPointerException("callBackApi is NULL");
        if(url==null || url.length()==0) throw new NullPointerException("url is NULL");

        Log.d("url reques POST", url);

        Builders.Any.B b = Ion.with(mContext).load("POST", url);

        if(isLastModified){
            Log.d("If-Modified-Since", getLastTimeByUrl(url));
            b.addHeader("If-Modified-Since", getLastTimeByUrl(url));
        }

        if(isNeedAuthorization && !Utils.getSharedPreferences(mContext).getString("access_token","").isEmpty())
            b.addHeader("Authorization","Bearer "+Utils.getSharedPreferences(mContext).getString("access_token",""));

        if(POSTParams != null && POSTParams.size()>0)
            for(int i=0;i<POSTParams.size();i++){
                Log.d("POST Params",POSTParams.get(i).getName());
                b.setMultipartParameter(POSTParams.get(i).getName(), POSTParams.get(i).getValue());
            }

        b.asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if(isException(e,callBackApi)) return;
                if(result != null)
                    parse(result,"POST");
                else {
                    Log.e("Unknown error");
                    callBackApi.onException(new RequestException("Unknown error"), mContext);
                }
            }
        });
    }


    private String getLastTimeByUrl(String url) {
        return Utils.getSharedPreferences(mContext).getString(url,"");
    }
    private void setLastTimeByUrl(String url, String lt) {
        Utils.getSharedPreferencesEditor(mContext).putString(url,lt).commit();
    }
    /**
     * Removes the timestamp stored under the current url, so it must be called after the
     * subclass's request() has set url. The next conditional request then sends an empty
     * If-Modified-Since.
     */
    public BaseApi clearLastTimeByUrl(boolean b) {
        if(b)
            Utils.getSharedPreferencesEditor(mContext).remove(url).apply();
        return this;
    }


    private boolean isException(Exception e, ICallBackTApi<T> callBackApi) {
        if(e != null) {
            Log.e(e.getClass());
            // Only these exact classes, not their subclasses, take this branch. It also shows a
            // toast naming the url unless the request is conditional.
            if(e.getClass() == UnknownHostException.class || e.getClass() == TimeoutException.class) {
                callBackApi.onException(new RequestException(e.getMessage(), true), mContext);
                if(!isLastModified)
                    Toast.makeText(mContext, url + " Сервер временно недоступен", Toast.LENGTH_SHORT).show();
                return true;
            }
            Log.d("isException",e.getMessage());
            Log.d("isException",e);
            if(e.getMessage() != null && e.getMessage().contains("error server")){
                callBackApi.onException(new RequestException(e.getMessage(), true), mContext);
                return true;
            }else {
                callBackApi.onException(new RequestException(e.getMessage()), mContext);
                return true;
            }
        }
        return false;
    }


    private void parse(Response<String> result, String typeRequest) {
        // The status comes from the response headers, not the body. A null body becomes an empty
        // string before logging and parsing, and only its first 500 characters are logged.
        String json = result.getResult();
        int code = result.getHeaders().code();

        String ifLastModified = result.getHeaders().getHeaders().get("Last-Modified");

        Log.d("typeRequest",typeRequest);
        Log.d("code",code);
        Log.d("Last-Modified isLastModified",ifLastModified);
        if(json==null) json="";
        Log.d("json",json.substring(0, json.length() > 500 ? 500 : json.length()));

        // A 304 is reported as onComplete(null) and never reaches parseThreade, and the stored
        // timestamp is left unchanged.
        if(code == 304){
            // НЕ обновлен
            callBackApi.onComplete(null,mContext);
            return;
        }else if(isLastModified){
            // Any other status, error responses included, overwrites the stored timestamp with
            // this response's Last-Modified header, which may be absent.
            setLastTimeByUrl(url, ifLastModified);
        }

        // A body that is not JSON for the model, such as an HTML error page, is reported as an
        // exception.
        try {
            // Only JsonParseException is caught. Any other exception thrown by a subclass's
            // parseThreade is not turned into a callback here.
            parseThreade(code,json,callBackApi);
        } catch (JsonParseException e) {
            callBackApi.onException(new RequestException(e.getMessage()), mContext);
        }
    }


    private boolean checkInternet(final Context mContext) {
        // Order matters. A live connection returns true at once. Otherwise each check below
        // returns false before any dialog is built, so no second dialog appears while
        // BaseActivity's flag is set, and none appears for a finishing activity or when alerts are
        // turned off.
        if(Utils.isInternetOn(mContext)) return true;
        if(!isNeedCheckInternet) return false;
        if(BaseActivity.isAlertDialogInternetOff) {
            Log.d(BaseActivity.isAlertDialogInternetOff);
            return false;
        }
        if(!isNeedShowAlert) return false;

        if (mContext instanceof Activity) {
                if (((Activity) mContext).isFinishing()) {
                    return false;
                }

        }

        AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
        alertDialog.setMessage("Выключите режим \"в самолете\" или проверьте подключение к Интернету");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        BaseActivity.isAlertDialogInternetOff = false;
                        dialog.dismiss();
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Настройки",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        BaseActivity.isAlertDialogInternetOff = false;
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an
                        // Activity.
                        mContext.startActivity(intent);
                    }
                });
        // The dialog's button, dismiss and cancel handlers all clear the shared flag, so a later
        // offline request can show the dialog again.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                BaseActivity.isAlertDialogInternetOff = false;
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                BaseActivity.isAlertDialogInternetOff = false;
            }
        });

        // The flag is set before show(), so requests made while the dialog is open do not create
        // another one. The method still returns false, so the current request fails.
        BaseActivity.isAlertDialogInternetOff =true;
        alertDialog.show();
        return false;
    }


    /**
     * code is the value from the parsed response body, not the HTTP status. For 12 the token is
     * refreshed asynchronously and false is returned, so the caller skips onComplete. A finish
     * code of 0 replays run() with the same url and parameters, 1 reports an exception with code
     * 900, and any other code produces no callback.
     */
    public boolean tokenIsValid(int code) {
        if(code == 12){
            // Срок действия токена истек
            Logout.updateTokenOrLogout(mContext, new Logout.CallBack() {
                @Override
                public void finish(int code) {
                    if(code==0)
                        run();
                    if(code==1)
                        // refresh_token_error
                        callBackApi.onException(new RequestException("logout, refresh_token_error",900),mContext);
                }
            });
            return false;
        }
        return true;
    }
}
