/*
 * Builds and sends one asynchronous HTTP GET or POST request through Ion and hands the parsed
 * result to an ICallBackTApi. A caller chains the setters (URL, optional query and multipart
 * parameters, model class with callback, authorization flag), then calls run with GET or POST.
 * Each request path first checks connectivity, showing at most one shared offline dialog, then
 * appends the query parameters to the stored url and sends the request. The completion callback
 * routes transport errors through isException and responses through parse into parseThreade, which
 * turns a 200 body into an instance of the model class.
 */
package com.gallelio.ui.folio.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.gallelio.ui.folio.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.async.http.NameValuePair;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import trikita.log.Log;

public class SimpleApi <T>{
    /**
     * Base address that setUrl prefixes; the JVM system property api.server overrides the built-in
     * default.
     */
    public static final String SERVER = System.getProperty("api.server", "https://api.bookstore.example/");
    public static final int GET = 0;
    public static final int POST = 1;
    /**
     * A list, so repeating a key sends the field twice; GETParams is a map, so a repeated key
     * keeps only the last value.
     */
    private List<NameValuePair> POSTParams = new ArrayList<>();
    private Map<String, String> GETParams = new HashMap<>();
    private Context mContext;
    private String url;
    private boolean isNeedAuthorization;
    /**
     * Raw class handed to Gson; it must match T, because parseThreade casts the parsed object to T
     * unchecked.
     */
    private Class classModel;
    private ICallBackTApi callBackApi;


    public SimpleApi(Context context){
        mContext = context;
    }

    public SimpleApi needAuthorization(boolean is){
        this.isNeedAuthorization = is;
        return this;
    }

    public SimpleApi setCallBackApi(Class classModel, ICallBackTApi callBackApi){
        this.callBackApi = callBackApi;
        this.classModel = classModel;
        return this;
    }

    /**
     * Any type other than GET or POST is ignored: no request is sent and the callback is never
     * called.
     */
    public void run(int type){
        switch (type){
            case POST:
                baseRequestPost();
                break;
            case GET:
                baseRequestGet();
                break;
        }
    }

    public SimpleApi setUrlWithDomain(String url){

        this.url = url;
        return this;
    }

    /**
     * SERVER is joined by plain concatenation, and the default SERVER ends with a slash, so the
     * path is given without a leading one.
     */
    public SimpleApi setUrl(String url){

        this.url = SERVER + url;
        return this;
    }

    public SimpleApi addPostParams(String key, String value){
        POSTParams.add(new BasicNameValuePair(key, value));
        return this;
    }

    public SimpleApi addGetParams(String key, String value){
        GETParams.put(key, value);
        return this;
    }

    protected void baseRequestGet() {
        if(!checkInternet(mContext)) {
            callBackApi.onException(new RequestException("Отсутствует интернет", RequestException.CODE_ERROR_NO_INTERNET));
            return;
        }
        if (callBackApi == null) throw new NullPointerException("callBackApi is NULL");
        if (url == null || url.length() == 0) throw new NullPointerException("url is NULL");
        // The first parameter opens the query with ? and the rest join with &; values are
        // URL-encoded, keys are not. For GETParams {q: a b} and url books the result is
        // books?q=a+b. HashMap iteration decides the parameter order, and the text is appended to
        // the url field itself, so running the same instance again appends it a second time.
        boolean bBegin = true;
        for (String key : GETParams.keySet()) {
            if (bBegin) {
                url += "?" + key + "=" + URLEncoder.encode(GETParams.get(key));
                bBegin = false;
            } else {
                url += "&" + key + "=" + URLEncoder.encode(GETParams.get(key));
            }
        }

        Log.d("url reques GET", url);
        Builders.Any.B builder = Ion.with(mContext).load("GET", url);
        // The token is read from shared preferences under access_token; when none is stored the
        // header is Bearer followed by an empty value.
        if (isNeedAuthorization) {
            builder.addHeader("Authorization", "Bearer " + Utils.getSharedPreferences(mContext).getString("access_token", ""));
        }
        // Only the GET path calls noCache; the POST path does not.
        builder.noCache().asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                // Transport errors stop here; otherwise a null result is reported as an unknown
                // error and a response goes to parse with its status code.
                if (isException(e, callBackApi)) return;
                if (result != null) {
                    parse(result, "GET");
                } else {
                    Log.e("Unknown error");
                    callBackApi.onException(new RequestException("Unknown error"));
                }
            }
        });
    }

    protected void baseRequestPost() {

        if(!checkInternet(mContext)) {
            callBackApi.onException(new RequestException("Отсутствует интернет", RequestException.CODE_ERROR_NO_INTERNET));
            return;
        }

        if (callBackApi == null) throw new NullPointerException("callBackApi is NULL");
        if (url == null || url.length() == 0) throw new NullPointerException("url is NULL");

        Log.d("url reques", url);
        // Parameters from addGetParams also go into the URL for POST, encoded the same way as in
        // baseRequestGet.
        boolean bBegin = true;
        for (String key : GETParams.keySet()) {
            if (bBegin) {
                url += "?" + key + "=" + URLEncoder.encode(GETParams.get(key));
                bBegin = false;
            } else {
                url += "&" + key + "=" + URLEncoder.encode(GETParams.get(key));
            }
        }
        Builders.Any.B builder = Ion.with(mContext).load("POST", url);

        // For POST the token travels as a multipart field named access_token rather than as a
        // header; it is appended to POSTParams, so each run of the same instance adds another
        // copy.
        if (isNeedAuthorization) {
            POSTParams.add(new BasicNameValuePair("access_token",
                    Utils.getSharedPreferences(mContext).getString("access_token", "")));
        }
        if (POSTParams != null && POSTParams.size() > 0) {
            for (int i = 0; i < POSTParams.size(); i++) {
                // the access token value is masked in the log
                Log.d("POST Params", POSTParams.get(i).getName(),
                        "access_token".equals(POSTParams.get(i).getName()) ? "***" : POSTParams.get(i).getValue());
                // Each list entry becomes one multipart field, in insertion order.
                builder.setMultipartParameter(POSTParams.get(i).getName(), POSTParams.get(i).getValue());
            }
        }


        builder.asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {

                if (isException(e, callBackApi)) return;

                if (result != null) {

                    parse(result, "POST");
                } else {
                    Log.e("Unknown error");
                    callBackApi.onException(new RequestException("Unknown error"));
                }

            }
        });

    }

    /**
     * Returns true when Ion reported an error, after forwarding it to the callback; the callers
     * then stop handling the response.
     */
    private boolean isException(Exception e, ICallBackTApi callBackApi) {
        if (e != null) {
            // Exact class comparison, so subclasses of these exceptions take the generic branch;
            // only these two get the RequestException with the true flag and a short toast.
            if (e.getClass() == UnknownHostException.class || e.getClass() == TimeoutException.class) {
                callBackApi.onException(new RequestException(e.getMessage(), true));
                Toast.makeText(mContext, "Сервер временно не доступен", Toast.LENGTH_SHORT).show();
            } else {
                callBackApi.onException(new RequestException(e.getMessage()));
            }
            return true;
        }
        return false;
    }

    /**
     * Receives the status code and body text from parse; the callback arrives as a parameter, but
     * the target type comes from the classModel field.
     */
    protected void parseThreade(int code, String json, ICallBackTApi<T> callBackApi){
        T result;
        // Only 200 counts as success; 201 or 204 are reported as "Error server <code>". For an
        // empty body, Gson returns null, so onComplete can receive null. A body that is not JSON
        // for the model, such as an HTML error page, is reported as an exception.
        if(code == 200) {
                try {
                    result = (T) new Gson().fromJson(json, classModel);
                } catch (JsonParseException e) {
                    callBackApi.onException(new RequestException(e.getMessage()));
                    return;
                }
                callBackApi.onComplete(result, mContext);
        } else {
            callBackApi.onException(new RequestException("Error server " + code));
        }
    }

    private void parse(Response<String> result, String typeRequest){
        // A null body is passed on as an empty string; the status code is read from the response
        // headers.
        String json =  result.getResult();
        int code = result.getHeaders().code();
        Log.d("typeRequest", typeRequest);
        Log.d("code", code);
        Log.d("json", json);
        parseThreade(code, json != null ? json : "", callBackApi);
    }

    /**
     * Returns false when Utils reports no connection. BaseActivity.isAlertDialogInternetOff is a
     * static flag shared by every SimpleApi, so while one offline dialog is open, further offline
     * requests return false without stacking another dialog.
     */
    private boolean checkInternet(Context current){
        Log.d("checkInternet", url, BaseActivity.isAlertDialogInternetOff);
        if (!Utils.isInternetOn(current)) {
            AlertDialog dialog;

            if (BaseActivity.isAlertDialogInternetOff) {
                Log.d(BaseActivity.isAlertDialogInternetOff);
                return false;
            }

            dialog = new AlertDialog.Builder(current).create();
            dialog.setMessage("Выключите режим \"в самолете\" или проверьте подключение к Интернету");
            // Every way of closing the dialog (either button, dismiss or cancel) clears the flag,
            // so a later offline request can show the dialog again.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    BaseActivity.isAlertDialogInternetOff = false;
                    dialogInterface.dismiss();
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Настройки", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    BaseActivity.isAlertDialogInternetOff = false;
                    dialogInterface.dismiss();
                    Intent dialogIntent = new Intent(Settings.ACTION_SETTINGS);
                    // FLAG_ACTIVITY_NEW_TASK lets the settings screen start even when the context
                    // passed in is not an Activity.
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    current.startActivity(dialogIntent);
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    BaseActivity.isAlertDialogInternetOff = false;
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    BaseActivity.isAlertDialogInternetOff = false;
                }
            });

            // Set before show so that a request made while the dialog is up sees the flag.
            BaseActivity.isAlertDialogInternetOff = true;
            dialog.show();

            return false;
        }
        return true;
    }
}
