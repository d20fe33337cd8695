package com.torrelia.miaoji.http;

import okhttp3.Call;

/**
 * A request callback bound to a host (the screen's loading dialog and error toasts): onStart, onFail and
 * onEnd go to the host unless overridden; onSucceed is the caller's.
 */
public class HttpCallback<T> implements OnHttpListener<T> {

    private final OnHttpListener<?> mListener;

    public HttpCallback(OnHttpListener<?> listener) {
        mListener = listener;
    }

    @Override
    public void onStart(Call call) {
        if (mListener != null) mListener.onStart(call);
    }

    @Override
    public void onSucceed(T result) {}

    @Override
    public void onFail(Exception e) {
        if (mListener != null) mListener.onFail(e);
    }

    @Override
    public void onEnd(Call call) {
        if (mListener != null) mListener.onEnd(call);
    }
}
