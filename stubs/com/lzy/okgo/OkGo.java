// Stand-in for the okgo HTTP client library (not served by any registry): POST requests sent with okhttp3.
package com.lzy.okgo;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.c.a;
import com.lzy.okgo.h.d;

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
    public static PostRequest b(String url) {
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
        public PostRequest a(Object tag) {
            this.tag = tag;
            return this;
        }

        /** Body of the request. */
        public PostRequest b(RequestBody body) {
            this.body = body;
            return this;
        }

        /**
         * Sends the request. The callback converts the response on the worker thread, then gets
         * the result (c) or the failure (b) on the main thread.
         */
        public void a(final a callback) {
            Request request = new Request.Builder().url(url).tag(tag).post(body).build();
            getInstance().client().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    deliver(callback, new d(), false);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    d result = new d();
                    boolean success;
                    try {
                        result.a = callback.a(response);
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

        private static void deliver(final a callback, final d result, final boolean success) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        callback.c(result);
                    } else {
                        callback.b(result);
                    }
                }
            });
        }
    }
}
