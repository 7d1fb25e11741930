/*
 * Receives the outcome of an enqueued Call, either a Response or an IOException.
 */
package net.jalvovia;

import java.io.IOException;

import okhttp3.Response;

public  interface  Callback {

    void  onResponse(Call call, Response response);


    void  onFailure(Call call, IOException  e);
}
