package com.torrelia.miaoji.http;

import okhttp3.Call;

/**
 * Receives the outcome of one request on the main thread: onStart, then onSucceed or onFail, then onEnd.
 */
public interface OnHttpListener<T> {

    default void onStart(Call call) {}

    void onSucceed(T result);

    default void onFail(Exception e) {}

    default void onEnd(Call call) {}
}
