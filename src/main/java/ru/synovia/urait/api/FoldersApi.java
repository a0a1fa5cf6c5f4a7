package ru.synovia.urait.api;

import android.content.Context;

import com.google.gson.Gson;

import ru.synovia.urait.core.BaseApi;
import ru.synovia.urait.core.ICallBackTApi;
import ru.synovia.urait.core.RequestException;
import ru.synovia.urait.model.FoldersModel;
import ru.synovia.urait.utils.Utils;

/**
 * The folder tree: the catalogue, and for a logged-in user also his own folders. It is a
 * Last-Modified request, so an unchanged tree, or no connection, gives onComplete(null). The
 * number of the user's available books is kept under "books1".
 */
public class FoldersApi extends BaseApi<FoldersModel> {

    public FoldersApi(Context context) {
        super(context);
    }

    /**
     * false: no "no internet" dialog for this request.
     */
    public FoldersApi needShowAlert(boolean needShowAlert) {
        isNeedShowAlert = needShowAlert;
        return this;
    }

    public FoldersApi request(){
        url = SERVER + "folders";
        return this;
    }

    @Override
    public void run() {
        baseRequestGet();
    }

    @Override
    protected boolean lastModified() {
        return true;
    }

    @Override
    protected boolean needAuthorization() {
        return true;
    }

    @Override
    protected void parseThreade(int code, String resultJson, ICallBackTApi<FoldersModel> callBackApi) {
        if(code == 200){
            FoldersModel model = new Gson().fromJson(resultJson, FoldersModel.class);
            if(tokenIsValid(model.code)) {
                Utils.getSharedPreferencesEditor(mContext).putInt("books1", model.available_books_quantity).commit();
                callBackApi.onComplete(model,mContext);
            }
        }else{
            callBackApi.onException(new RequestException("Error server "+code, code),mContext);
        }
    }
}
