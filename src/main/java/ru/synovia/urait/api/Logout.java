package ru.synovia.urait.api;

import android.content.Context;

import ru.synovia.urait.core.ICallBackTApi;
import ru.synovia.urait.core.RequestException;
import ru.synovia.urait.model.AccessTokenModel;
import ru.synovia.urait.utils.Utils;

/**
 * Renews an expired access token with the refresh token. finish(0): a new pair is stored and the
 * request may be repeated; finish(1): the server refused, both tokens are dropped.
 */
public class Logout {

    public interface CallBack {
        void finish(int code);
    }

    public static void updateTokenOrLogout(final Context context, final CallBack callBack) {
        new AccessTokenApi(context).requestRefresh().setCallBackApi(new ICallBackTApi<AccessTokenModel>() {
            @Override
            public void onComplete(AccessTokenModel object, Context ctx) {
                callBack.finish(0);
            }

            @Override
            public void onException(RequestException ex, Context ctx) {
                Utils.getSharedPreferencesEditor(context).remove("access_token").remove("refresh_token").commit();
                callBack.finish(1);
            }
        }).run();
    }
}
