/*
 * Turns a request object into an OkHttp call and delivers its outcome on the main thread. A
 * lifecycle observer cancels the call when the host is destroyed, and every listener call is
 * posted through a check that drops it once the host is DESTROYED. The result type T is read by
 * reflection from the listener's class, and the envelope is deserialized into it on OkHttp's
 * worker thread. finish then removes the observer, runs onSucceed or onFail, and calls onEnd.
 */
package com.torrelia.miaoji.http;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ExclusionStrategy;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torrelia.miaoji.http.annotation.ResponseOnly;
import com.torrelia.miaoji.http.model.HttpData;
import com.torrelia.miaoji.store.PrefsStore;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

import app.AppConfig;
import app.common.util.JsonHelper;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One request: the verb and host from {@link HttpClient}, the request class from {@link #api}, launched by
 * {@link #request}. URL = AppConfig.getHostUrl() + api.getPath(); the request object's fields (Gson names,
 * nulls and {@link ResponseOnly} fields left out) go in the query string for GET, else as a JSON body; header
 * "token" carries the login token. The envelope is parsed into the callback's HttpData type.
 */
public final class HttpRequest {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * OkHttp calls back on its own worker threads, so every listener call is handed to this
     * main-looper handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Gson for request parameters: skips fields marked {@link ResponseOnly}. */
    private static final Gson PARAMS = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getAnnotation(ResponseOnly.class) != null;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

    private final LifecycleOwner mHost;
    private final String mMethod;
    private RequestApi mApi;

    HttpRequest(LifecycleOwner host, String method) {
        mHost = host;
        mMethod = method;
    }

    public HttpRequest api(RequestApi api) {
        mApi = api;
        return this;
    }

    public <T> void request(OnHttpListener<T> listener) {
        // Gson leaves out null fields by default, so an unset parameter is absent. api() must be
        // called before request().
        JsonObject params = PARAMS.toJsonTree(mApi).getAsJsonObject();
        // Plain concatenation: paths have no leading slash, so the host URL must end with one.
        HttpUrl url = HttpUrl.get(AppConfig.getHostUrl() + mApi.getPath());
        Request.Builder builder = new Request.Builder();
        if ("GET".equals(mMethod)) {
            HttpUrl.Builder query = url.newBuilder();
            for (Map.Entry<String, JsonElement> e : params.entrySet()) {
                JsonElement v = e.getValue();
                // Strings and numbers go in bare and nested objects as JSON text; for example,
                // type 6 becomes type=6.
                query.addQueryParameter(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
            }
            builder.url(query.build()).get();
        } else {
            // POST, PUT and DELETE all send a JSON body, even an empty {} when no field is set.
            builder.url(url).method(mMethod, RequestBody.create(params.toString(), JSON));
        }
        String token = PrefsStore.getString("userToken");
        if (!TextUtils.isEmpty(token)) builder.header("token", token);

        Call call = HttpClient.okHttp().newCall(builder.build());
        // Cancelling makes OkHttp report a failure, but post then drops it because the host is
        // already destroyed.
        LifecycleEventObserver observer = (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) call.cancel();
        };
        if (mHost != null) mHost.getLifecycle().addObserver(observer);
        // A listener class declaring no type argument, such as a lambda, falls back to raw
        // HttpData.
        Type type = resultType(listener.getClass());
        // Posted before enqueue, so the FIFO handler runs onStart ahead of any outcome.
        post(() -> listener.onStart(call));
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call c, @NonNull IOException e) {
                finish(() -> listener.onFail(e));
            }

            @Override
            public void onResponse(@NonNull Call c, @NonNull Response response) {
                Runnable outcome;
                try (ResponseBody body = response.body()) {
                    // A non-2xx status is thrown into the catch below and reported as onFail.
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    JsonObject json = JsonParser.parseString(body.string()).getAsJsonObject();
                    // A missing code throws NullPointerException, which is caught below as a
                    // failure.
                    int code = json.get("code").getAsInt();
                    if (code != 200) {
                        // Example: code 401 with msg "x" fails with message "x"; without msg the
                        // message is "code 401".
                        Exception e = new Exception(json.has("msg") ? json.get("msg").getAsString() : "code " + code);
                        outcome = () -> listener.onFail(e);
                    } else {
                        // The whole envelope, code included, is deserialized into T, typically
                        // HttpData of some bean.
                        T result = JsonHelper.getSingletonGson().fromJson(json, type);
                        outcome = () -> listener.onSucceed(result);
                    }
                } catch (Exception e) {
                    outcome = () -> listener.onFail(e);
                }
                finish(outcome);
            }

            private void finish(Runnable outcome) {
                // Observer removal, the outcome and onEnd run in one posted task, so onEnd comes
                // right after the outcome.
                post(() -> {
                    if (mHost != null) mHost.getLifecycle().removeObserver(observer);
                    outcome.run();
                    listener.onEnd(call);
                });
            }
        });
    }

    /** Runs on the main thread unless the host is gone. */
    private void post(Runnable r) {
        MAIN.post(() -> {
            // A null host has no lifecycle, so everything is delivered.
            if (mHost == null || mHost.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) r.run();
        });
    }

    /** T of the listener's class (e.g. HttpCallback<HttpData<X>> gives HttpData<X>). */
    private static Type resultType(Class<?> c) {
        // Walks up the superclasses; at each level a HttpCallback superclass is checked before
        // directly implemented OnHttpListener interfaces.
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            Type s = c.getGenericSuperclass();
            if (s instanceof ParameterizedType && ((ParameterizedType) s).getRawType() == HttpCallback.class) {
                // Example: an anonymous new HttpCallback<HttpData<Bean>>(host){...} has that as
                // its generic superclass, giving HttpData<Bean>.
                return ((ParameterizedType) s).getActualTypeArguments()[0];
            }
            for (Type i : c.getGenericInterfaces()) {
                if (i instanceof ParameterizedType && ((ParameterizedType) i).getRawType() == OnHttpListener.class) {
                    return ((ParameterizedType) i).getActualTypeArguments()[0];
                }
            }
        }
        // With no type argument found, the envelope is parsed as raw HttpData.
        return HttpData.class;
    }
}
