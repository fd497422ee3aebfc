// Stand-in for the okgo HTTP client library (not served by any registry): the request callback.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public abstract class AbsCallback<T> {

    /** Converts the response into the body; runs on the worker thread. */
    public abstract T convertResponse(okhttp3.Response response) throws Throwable;

    /** The request or its conversion failed; runs on the main thread. */
    public void onError(Response<T> response) {
    }

    /** The converted body is in response.body(); runs on the main thread. */
    public abstract void onSuccess(Response<T> response);
}
