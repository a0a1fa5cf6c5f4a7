/*
 * Builds one HTTP request with Ion, sends it asynchronously, and hands the response body, decoded
 * by Gson into classModel, to an ICallBackTApi. A caller chains the setters (setUrl or
 * setUrlWithDomain, addGetParams, addPostParams, needAuthorization, setCallBackApi) and then calls
 * run with GET or POST. Before sending, checkInternet can show a single "no connection" dialog,
 * guarded by the static BaseActivity.isAlertDialogInternetOff, and the request is then reported to
 * the callback as failed. Ion's completion goes through isException, then parse, then
 * parseThreade, which calls onComplete for status 200 and onException for anything else.
 */
package ru.synovia.urait.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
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

import ru.synovia.urait.utils.Utils;

import trikita.log.Log;

@Deprecated
public class SimpleApi<T>{
	/**
	 * setUrl puts this prefix in front of the relative path it is given.
	 */
	public final static String SERVER = BaseApi.SERVER;
	/**
	 * These two request codes are what run accepts; run does nothing for any other value.
	 */
	public final static int GET = 0;
	public final static int POST = 1;
    private String url;
    /**
     * Kept as a list, so a repeated key is sent once per add, in insertion order, as multipart
     * fields.
     */
    private List<NameValuePair> POSTParams = new ArrayList<NameValuePair>();
    /**
     * Held in a HashMap, so a repeated key overwrites the earlier value and the query order is not
     * fixed.
     */
    private Map<String,String> GETParams = new HashMap<String,String>();
    private ICallBackTApi<T> callBackApi;
    private boolean isNeedAuthorization;
    /**
     * Gson decodes a status-200 body into this type; it is set together with the callback.
     */
    private Class classModel;
    private Context mContext;
    
    @Deprecated
	public SimpleApi (Context context){
	    this.mContext = context;
	}
	
	/**
	 * When true, the Bearer header is added only if the access_token stored in shared preferences
	 * is non-empty; with an empty token the request goes out with no header.
	 */
	public SimpleApi needAuthorization(boolean value){
		isNeedAuthorization = value;
		return this;
	}
	/**
	 * Must be called before run, because both request paths report success and failure through
	 * callBackApi.
	 */
	public SimpleApi setCallBackApi(Class classModel, ICallBackTApi callBackApi){
		this.callBackApi = callBackApi;
		this.classModel = classModel;
        return this;
	}

	public void run(int typeRequest){
			switch (typeRequest) {
			case GET: 	baseRequestGet();break;
			case POST: 	baseRequestPost();break;
			}

	}
	public SimpleApi setUrlWithDomain(String url){
        this.url = url;
        return this;
    }
	/**
	 * Prepends SERVER, so "user/info" becomes SERVER + "user/info"; setUrlWithDomain above uses
	 * the string unchanged.
	 */
	public SimpleApi setUrl(String url){
		this.url = SERVER+url;
		return this;
	}
	
	
	public SimpleApi addPostParams(String key,String value){
		this.POSTParams.add(new BasicNameValuePair(key, value));
		return this;
	}
	public SimpleApi addGetParams(String key,String value){
		GETParams.put(key, value);
		return this;
	}
	
	
	/**
	 * Checks connectivity first, then validates the callback and url, then appends GET params to
	 * the url field itself and sends with caching disabled.
	 */
	protected void baseRequestGet(){
		if (!checkInternet(mContext)) {
			callBackApi.onException(new RequestException("Отсутствует интернет", RequestException.CODE_ERROR_NO_INTERNET ),mContext);
			return;
		}
        if (callBackApi == null)
            throw new NullPointerException("callBackApi is NULL");
        if (url==null || url.length()==0)
            throw new NullPointerException("url is NULL");
        boolean isFirst = true;
        // The first key gets "?" and later keys get "&". For example {a=1, b="x y"} gives
        // url?a=1&b=x+y, because URLEncoder form-encodes a space as "+". The order may differ,
        // since the map is a HashMap.
        for(String key:GETParams.keySet()){
            if (isFirst){
                url += "?"+key+"="+ URLEncoder.encode(GETParams.get(key));
                isFirst = false;
            }else
                url += "&"+key+"="+ URLEncoder.encode(GETParams.get(key));
            
        }
        Log.d("url reques GET", url);
        Builders.Any.B builder = Ion.with(mContext).load("GET",url);
        
        
        if (isNeedAuthorization)
			if (Utils.getSharedPreferences(mContext).getString("access_token", "").length() > 0){
				builder = builder.addHeader("Authorization", "Bearer "+Utils.getSharedPreferences(mContext).getString("access_token", ""));
		}

        ((Builders.Any.B) builder.noCache()).asString().withResponse()
        .setCallback(new FutureCallback<Response<String>>()
		{@Override
			public void onCompleted(Exception e, Response<String> result)
			{				
				// isException has already notified the callback when it returns true, so nothing
				// else runs.
				if (isException(e,callBackApi))return;

				if (result != null)// fully complete
					parse(result,"GET");
				else { // unknown error
					Log.e("Unknown error");
					callBackApi.onException(new RequestException("Unknown error"),mContext);
				}
			}});
        
    }
	
	/**
	 * Works like the GET path, but GET params still go into the query string while POST params go
	 * into a multipart body.
	 */
	protected void baseRequestPost(){
		if (!checkInternet(mContext)) {
			callBackApi.onException(new RequestException("Отсутствует интернет", RequestException.CODE_ERROR_NO_INTERNET),mContext);
			return;
		}
        if (callBackApi == null)
            throw new NullPointerException("callBackApi is NULL");
        if (url==null || url.length()==0)
            throw new NullPointerException("url is NULL");     
        
        Log.d("url reques", url);
        
        boolean isFirst = true;
        for(String key:GETParams.keySet()){
            if (isFirst){
                url += "?"+key+"="+ URLEncoder.encode(GETParams.get(key));
                isFirst = false;
            }else
                url += "&"+key+"="+ URLEncoder.encode(GETParams.get(key));
            
        }
        Builders.Any.B builder = Ion.with(mContext).load("POST",  url);
        if (isNeedAuthorization)
			if (Utils.getSharedPreferences(mContext).getString("access_token", "").length() > 0){
				builder = builder.addHeader("Authorization", "Bearer "+Utils.getSharedPreferences(mContext).getString("access_token", ""));
		}
        // Each pair becomes a multipart form field, so the body is sent as multipart/form-data
        // instead of URL-encoded.
        if (POSTParams != null && POSTParams.size()>0)
        	for (int i = 0; i < POSTParams.size(); i ++){
        		Log.d("POST Params", POSTParams.get(i).getName(),POSTParams.get(i).getValue());
        		builder.setMultipartParameter(POSTParams.get(i).getName(),POSTParams.get(i).getValue());
        	}
        
        builder.asString().withResponse().setCallback(new FutureCallback<Response<String>>()
		{@Override
			public void onCompleted(Exception e, Response<String> result)
			{
				if (isException(e,callBackApi))return;

				if (result != null)// fully complete
					parse(result,"POST");
				else { // unknown error
					Log.e("Unknown error");
					callBackApi.onException(new RequestException("Unknown error"),mContext);
				}
			}});
        
    }
	
	/**
	 * Returns true and reports to the callback whenever e is non-null. The class is compared
	 * exactly, so only UnknownHostException and TimeoutException themselves, not their subclasses,
	 * get the RequestException with the true flag and the "waiting for server" toast.
	 */
	private boolean isException(Exception e,ICallBackTApi<T> callBackApi){
		// exception occurred
		if (e != null) {
		    if (e.getClass() == UnknownHostException.class || e.getClass() == TimeoutException.class){
		    	callBackApi.onException(new RequestException(e.getMessage(),true),mContext);
		    	Toast.makeText(mContext, "Ожидание доступности сервера", Toast.LENGTH_SHORT).show();
		    }
			else
				callBackApi.onException(new RequestException(e.getMessage()),mContext);
			return true;
		}else
			return false;
	}
	
	
	 /**
	  * Only 200 counts as success; 201, 204, 404 and so on all become "Error server <code>". Gson
	  * returns null for an empty string, so an empty 200 body reaches onComplete as null.
	  */
	 protected void parseThreade(int code,String json,ICallBackTApi<T> callBackApi) {
			
    	if (code == 200)
    		callBackApi.onComplete((T) new Gson().fromJson(json, classModel),mContext);
    	else
    		callBackApi.onException(new RequestException("Error server " + code),mContext);
    	
	}
	
	private void parse(Response<String> result,String typeRequest) {

			
    	String json = result.getResult();
    	int code = result.getHeaders().code();
    	
    	Log.d("typeRequest",typeRequest);
		Log.d("code",code);
    	Log.d("json",json);
		
		// A missing body is replaced with "" before decoding.
		parseThreade(code,(json==null)?"":json,callBackApi);
	}
	/**
	 * Returns true when online. When offline it returns false, and it shows the dialog only if
	 * none is already shown, using the static flag. The flag is set just before show and cleared
	 * by both buttons, by dismiss and by cancel.
	 */
	private boolean checkInternet(final Context mContext){
		Log.d("checkInternet",url,BaseActivity.isAlertDialogInternetOff);
		if (!Utils.isInternetOn(mContext)){
			if (BaseActivity.isAlertDialogInternetOff){
				Log.d(BaseActivity.isAlertDialogInternetOff);
				return false;
			}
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
				public void onClick(DialogInterface dialog, int which) {
					BaseActivity.isAlertDialogInternetOff = false;
					dialog.dismiss();
					Intent intent = new Intent(Settings.ACTION_SETTINGS);
				    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when mContext is not an
				    // Activity.
				    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    mContext.startActivity(intent);
				}
			});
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
			BaseActivity.isAlertDialogInternetOff = true;
			alertDialog.show();
			return false;
		}else
			return true;
		
	}
}
