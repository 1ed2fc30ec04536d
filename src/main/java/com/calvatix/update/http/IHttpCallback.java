/*
 * Receives the outcome of a background task: a result object or an error text.
 */
package com.calvatix.update.http;

public interface IHttpCallback {
    void onGetData(Object obj);

    void onError(String error);
}
