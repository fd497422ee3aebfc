/*
 * An OkHttp interceptor that passes each request on and makes every failure surface as an
 * IOException. That is the only checked type intercept may throw, so non-IO throwables are
 * wrapped.
 */
package com.evletix.chat.utils;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * 异常拦截器
 */
public final class ExceptionInterceptor implements Interceptor {
    @Override
    public final Response intercept(Chain chain) throws IOException {
        try {
            return chain.proceed(chain.request());
        } catch (Throwable e) {
            // Permission failures, whether a SecurityException or the missing-INTERNET message,
            // are logged before being rethrown.
            if (e instanceof SecurityException || "Permission denied (missing INTERNET permission?)".equals(e.getMessage())) {
                Log.i("ExceptionInterceptor", e.getMessage());
            }

            if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                throw new IOException(e);
            }
        }
    }
}
