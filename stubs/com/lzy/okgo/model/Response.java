// Stand-in for the okgo HTTP client library (not served by any registry): the result handed to the callback.
package com.lzy.okgo.h;

public class d {

    /** The converted body. */
    public Object a;
}
