/*
 * An Interceptor produces a Response from a Chain; the Chain exposes the request, the Call and
 * proceed.
 */
package net.jalvovia;

import okhttp3.Request;
import okhttp3.Response;

public  interface  Interceptor {

    Response  intercept(Chain  chain);

    interface Chain{
        Request  request();
        Response  proceed(Request  request);
        Call  call();
    }
}
