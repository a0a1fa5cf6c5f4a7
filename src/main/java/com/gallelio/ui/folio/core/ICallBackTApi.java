/*
 * Receives a BaseApi request's outcome: data or a RequestException.
 */
package com.gallelio.ui.folio.core;

import android.content.Context;

public interface ICallBackTApi<T> {
    void onComplete(T data, Context mContext);

    void onException(RequestException e);
}
