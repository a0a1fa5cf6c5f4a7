/*
 * Abstract base for HTTP API calls made with Ion. A subclass sets url (and POSTParams for POST),
 * supplies a callback through setCallBackApi, and starts a request with baseRequestGet or
 * baseRequestPost. Each request first checks connectivity, which may show one shared offline
 * dialog. It then adds optional If-Modified-Since and Bearer headers and sends the call
 * asynchronously. Transport errors reach the callback as RequestException, and a 304 reply
 * completes with null data; any other reply stores its Last-Modified value per URL in shared
 * preferences before the subclass's parseThreade handles the body.
 */
package com.gallelio.ui.folio.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.gallelio.ui.folio.utils.Utils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.http.NameValuePair;

import trikita.log.Log;

/**
 * T is the data type the callback's onComplete receives.
 */
public abstract class BaseApi<T> {

    protected Context mContext;
    /**
     * Sent by baseRequestPost as multipart fields in list order, and duplicate names are each
     * added; GET ignores it.
     */
    protected List<NameValuePair> POSTParams = new ArrayList<NameValuePair>();
    /**
     * Must be non-empty before a request, or the request methods throw NullPointerException. It is
     * also the shared-preferences key for this URL's Last-Modified time.
     */
    protected String url;
    protected ICallBackTApi<T> callBackApi;
    /**
     * Taken from the api.server system property when set, otherwise the built-in default.
     */
    public static final String SERVER = System.getProperty("api.server", "https://api.books.example/");
    private boolean isNeedAuthorization;
    private final boolean isLastModified;


    public BaseApi(Context mContext) {
        this.mContext = mContext;
        // These abstract hooks run from the superclass constructor, before subclass field
        // initializers. Their answers must not depend on subclass fields.
        isNeedAuthorization = needAuthorization();
        isLastModified = lastModified();
    }

    /**
     * Must be called before a request, since every outcome goes to this callback. Returns this for
     * chaining.
     */
    public BaseApi setCallBackApi(ICallBackTApi<T> callBackApi) {
        this.callBackApi = callBackApi;
        return this;
    }


    protected void baseRequestGet() {
        Log.d("baseRequestGet");

        // When offline, a Last-Modified caller gets onComplete with null data, treated like an
        // unchanged 304 reply. Others get a RequestException with CODE_ERROR_NO_INTERNET (1000).
        if (!checkInternet(mContext)) {
            Log.d("baseRequestGet", isLastModified);
            if (isLastModified) {
                callBackApi.onComplete(null, mContext);
            } else {
                callBackApi.onException(new RequestException("Отсутствует интернет", RequestException.CODE_ERROR_NO_INTERNET));
            }

            return;
        }

        if (callBackApi == null) {
            throw new NullPointerException("callBackApi is NULL");
        }

        if (url == null || url.length() == 0) {
            throw new NullPointerException("url is NULL");
        }
        Log.d("url reques GET", url);

        Builders.Any.B any = Ion.with(mContext).load("GET", url);

        if (isLastModified) {
            Log.d("If-Modified-Since", getLastTimeByUrl(url));
            // Sends the Last-Modified value saved from this URL's previous reply, or an empty
            // string if none is stored.
            any.addHeader("If-Modified-Since", getLastTimeByUrl(url));
        }

        if (isNeedAuthorization) {
            Log.d("Authorization, Bearer");
            // The token comes from the access_token preference; with none stored, the header is
            // "Bearer " followed by nothing.
            any.addHeader("Authorization", "Bearer " + Utils.getSharedPreferences(mContext).getString("access_token", ""));
        }
        // noCache keeps Ion's own cache from answering. withResponse exposes the headers that
        // parse needs for the status code and Last-Modified.
        any.noCache().asString().withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // isException has already reported the error to the callback.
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

    protected abstract boolean needAuthorization();

    protected abstract boolean lastModified();


    /**
     * Same flow as baseRequestGet, but the body is built from POSTParams and noCache is not set.
     */
    protected void baseRequestPost() {


        if (!checkInternet(mContext)) {
            if (isLastModified) {
                callBackApi.onComplete(null, mContext);
            } else {
                callBackApi.onException(new RequestException("Отсутствует интернет", RequestException.CODE_ERROR_NO_INTERNET));
            }

            return;
        }

        if (callBackApi == null) {
            throw new NullPointerException("callBackApi is NULL");
        }

        if (url == null || url.length() == 0) {
            throw new NullPointerException("url is NULL");
        }


        Log.d("url reques", url);

        Builders.Any.B any = Ion.with(mContext).load("POST", url);
        if (isLastModified) {
            Log.d("If-Modified-Since", getLastTimeByUrl(url));
            any.addHeader("If-Modified-Since", getLastTimeByUrl(url));
        }
        if (isNeedAuthorization) {
            any.addHeader("Authorization", "Bearer " + Utils.getSharedPreferences(mContext).getString("access_token", ""));
        }

        if (POSTParams != null && POSTParams.size() > 0) {
            for (int i = 0; i < POSTParams.size(); i++) {
                Log.d("POST Params", POSTParams.get(i).getName(), POSTParams.get(i).getValue());
                // Each pair becomes one field of a multipart form body.
                any.setMultipartParameter(POSTParams.get(i).getName(), POSTParams.get(i).getValue());
            }
        }

        any.asString().withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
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

    public abstract void run();

    /**
     * Keyed by the full URL, so the same path with different query strings keeps separate times.
     */
    private String getLastTimeByUrl(String url) {
        return Utils.getSharedPreferences(mContext).getString(url, "");
    }


    private void setLastTimeByUrl(String url, String time) {
        // commit writes before returning, while the clear methods below use asynchronous apply.
        Utils.getSharedPreferencesEditor(mContext).putString(url, time).commit();
    }

    /**
     * Removes the stored time for this request's url, so the next call sends an empty
     * If-Modified-Since. Returns this for chaining.
     */
    public BaseApi clearLastTimeByUrl() {
        Utils.getSharedPreferencesEditor(mContext).remove(url).apply();
        return this;
    }

    public void clearLastTimeByUrl(String url) {
        Utils.getSharedPreferencesEditor(mContext).remove(url).apply();
    }

    /**
     * Returns true once e has been reported. Host-lookup failures and timeouts are matched by
     * exact class, so their subclasses fall through. Those two are flagged serverIsNotAvailable
     * and, unless Last-Modified mode is on, also show a short toast. Other messages containing
     * "error server" get the same flag without a toast; anything else, including a null message,
     * becomes a plain RequestException.
     */
    private boolean isException(Exception e, ICallBackTApi<T> callBackServerException) {
        if (e != null) {
            Log.e(e.getClass());
            if (e.getClass() == UnknownHostException.class || e.getClass() == TimeoutException.class) {
                callBackServerException.onException(new RequestException(e.getMessage(), true));

                if (!isLastModified) {
                    Toast.makeText(mContext, "Сервер временно недоступен", Toast.LENGTH_SHORT).show();
                }

                return true;
            }

            Log.d("isException", e.getMessage());

            if (e.getMessage() != null && e.getMessage().contains("error server")) {
                callBackServerException.onException(new RequestException(e.getMessage(), true));
            } else {
                callBackServerException.onException(new RequestException(e.getMessage()));
            }

            return true;
        }
        return false;

    }


    /**
     * Example: a 304 calls onComplete(null) and keeps the stored time. A 200 carrying
     * Last-Modified X stores X under url, then passes 200 and the body to parseThreade.
     */
    private void parse(Response<String> result, String typeRequest) {
        String json = result.getResult();
        int code = result.getHeaders().code();

        String lastModified = result.getHeaders().getHeaders().get("Last-Modified");
        Log.d("typeRequest", typeRequest);
        Log.d("code", code);
        if (isLastModified) {
            Log.d("Last-Modified", lastModified);
        }

        Log.d("json", json);
        // A reply with no body therefore reaches parseThreade as an empty string.
        if (json == null) json = "";

        // 304 Not Modified
        if (code == 304) {
            callBackApi.onComplete(null, mContext);
        } else {
            if (isLastModified) {
                // Runs for every non-304 status, error codes included, and replaces the previous
                // time.
                setLastTimeByUrl(url, lastModified);
            }
            parseThreade(code, json, callBackApi);
        }
    }

    /**
     * Receives every non-304 reply: the HTTP status, a non-null body and the callback to report
     * through.
     */
    protected abstract void parseThreade(int code, String json, ICallBackTApi<T> callBackServerException);


    /**
     * Returns false when offline. BaseActivity.isAlertDialogInternetOff is a shared static flag,
     * so only one offline dialog shows at a time. Other offline requests return false silently
     * while it is up. Each way the dialog closes clears the flag.
     */
    private boolean checkInternet(Context mContext) {
        Log.d("checkInternet");
        // если интернет выключен
        if (!Utils.isInternetOn(mContext)) {
            //если уже показывается диалог, перестаем дальше проверять
            if (BaseActivity.isAlertDialogInternetOff) {
                Log.d(BaseActivity.isAlertDialogInternetOff);
                return false;
            } else {
                // The request's Context must be able to host a dialog, such as an Activity.
                AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
                alertDialog.setMessage("Выключите режим \"в самолете\" или проверьте подключение к Интернету");
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        BaseActivity.isAlertDialogInternetOff = false;
                        dialog.dismiss();
                    }
                });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Настройки", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        BaseActivity.isAlertDialogInternetOff = false;
                        dialogInterface.dismiss();
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        // NEW_TASK lets startActivity work even when mContext is not an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                });
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        BaseActivity.isAlertDialogInternetOff = false;
                    }
                });
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        BaseActivity.isAlertDialogInternetOff = false;
                    }
                });
                // Set before show, so a request arriving while the dialog is displayed sees it.
                BaseActivity.isAlertDialogInternetOff = true;
                alertDialog.show();
                return false;
            }

        }
        return true;
    }


}
