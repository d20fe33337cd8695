package com.torrelia.miaoji.http;

import androidx.lifecycle.LifecycleOwner;

import okhttp3.OkHttpClient;

/**
 * Entry to the app's HTTP layer: {@code HttpClient.get(host).api(new SomeApi()).request(callback)}.
 * The host (an activity or fragment) bounds the request: nothing is delivered after it is destroyed.
 */
public final class HttpClient {

    private static OkHttpClient sOkHttpClient;

    private HttpClient() {}

    static synchronized OkHttpClient okHttp() {
        if (sOkHttpClient == null) sOkHttpClient = new OkHttpClient();
        return sOkHttpClient;
    }

    public static HttpRequest get(LifecycleOwner host) {
        return new HttpRequest(host, "GET");
    }

    public static HttpRequest post(LifecycleOwner host) {
        return new HttpRequest(host, "POST");
    }

    public static HttpRequest put(LifecycleOwner host) {
        return new HttpRequest(host, "PUT");
    }

    public static HttpRequest delete(LifecycleOwner host) {
        return new HttpRequest(host, "DELETE");
    }
}
