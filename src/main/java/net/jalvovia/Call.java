/*
 * Declares a request call that can be executed directly or enqueued with a Callback, can be
 * cancelled, and is created by Factory.
 */
package net.jalvovia;

import okhttp3.Request;
import okhttp3.Response;

public  interface  Call  extends  Cloneable {
    Request  request();

    Response  execute();


    void  enqueue(Callback  responseCallback);


    void  cancel();

    boolean  isCanceled();


    interface  Factory{
        Call  newCall(Request  request);
    }
}
