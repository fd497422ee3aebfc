// Stand-in for the okgo HTTP client library (not served by any registry): POST requests sent with okhttp3.
package com.lzy.okgo;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.callback.AbsCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkGo {

    private static OkGo instance;

    private OkHttpClient okHttpClient;

    public static synchronized OkGo getInstance() {
        if (instance == null) {
            instance = new OkGo();
        }
        return instance;
    }

    /** The client every request goes out on; a default one when none is set. */
    public synchronized void setOkHttpClient(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }

    private synchronized OkHttpClient client() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        return okHttpClient;
    }

    /** A POST to the url. */
    public static PostRequest post(String url) {
        return new PostRequest(url);
    }

    public static class PostRequest {

        private final String url;
        private Object tag;
        private RequestBody body;

        PostRequest(String url) {
            this.url = url;
        }

        /** Tag of the request. */
        public PostRequest tag(Object tag) {
            this.tag = tag;
            return this;
        }

        /** Body of the request. */
        public PostRequest upRequestBody(RequestBody body) {
            this.body = body;
            return this;
        }

        /**
         * Sends the request. The callback converts the response on the worker thread, then gets
         * the result (onSuccess) or the failure (onError) on the main thread.
         */
        public <T> void execute(final AbsCallback<T> callback) {
            Request request = new Request.Builder().url(url).tag(tag).post(body).build();
            getInstance().client().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    deliver(callback, new com.lzy.okgo.model.Response<T>(), false);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    com.lzy.okgo.model.Response<T> result = new com.lzy.okgo.model.Response<>();
                    boolean success;
                    try {
                        result.setBody(callback.convertResponse(response));
                        success = true;
                    } catch (Throwable e) {
                        success = false;
                    } finally {
                        response.close();
                    }
                    deliver(callback, result, success);
                }
            });
        }

        private static <T> void deliver(final AbsCallback<T> callback, final com.lzy.okgo.model.Response<T> result, final boolean success) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        callback.onSuccess(result);
                    } else {
                        callback.onError(result);
                    }
                }
            });
        }
    }
}
