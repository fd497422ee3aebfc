// Stand-in for the okgo HTTP client library (not served by any registry): the result handed to the callback.
package com.lzy.okgo.model;

public class Response<T> {

    private T body;

    /** The converted body. */
    public T body() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }
}
