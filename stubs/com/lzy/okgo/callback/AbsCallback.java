// Stand-in for the okgo HTTP client library (not served by any registry): the request callback.
package com.lzy.okgo.c;

import com.lzy.okgo.h.d;

import okhttp3.Response;

public abstract class a {

    /** Converts the response into the body; runs on the worker thread. */
    public abstract Object a(Response response) throws Throwable;

    /** The request or its conversion failed; runs on the main thread. */
    public void b(d response) {
    }

    /** The converted body is in response.a; runs on the main thread. */
    public abstract void c(d response);
}
