/*
 * Receives the outcome of a request: a parsed model, which may be null, or a RequestException.
 */
package ru.synovia.urait.core;

import android.content.Context;

public interface ICallBackTApi<T> {
    void onComplete(T object,Context context);
    void onException(RequestException ex, Context context);
}
