/*
 * Checks network availability off the main thread through Utility.isOnline1, then passes the
 * result back to InternetCallBack together with the view, position and module label given at
 * construction. The caller can then resume the action for that specific item. Unlike
 * GetProperties, it holds the context and callback strongly.
 */
package com.dordero.android.idriveonline.Task;

import android.content.Context;
import android.view.View;

import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.Utility;

public class InternetAvailableOrNotTask extends AsyncTask<String,String,Boolean>{

    private Context context;
    private View view;
    private int position;
    private String  isFromWhichModule;
    /**
     * Must not be null, because onPostExecute calls it without checking.
     */
    private InternetCallBack internetCallBack;

    public InternetAvailableOrNotTask(Context context,View view,int position,InternetCallBack internetCallBack,String isFromWhichModule){
        this.context = context;
        this.view = view;
        this.position = position;
        this.internetCallBack = internetCallBack;
        this.isFromWhichModule = isFromWhichModule;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Boolean doInBackground(String... strings) {
        if (Utility.isOnline1(context)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);

        // Both branches pass the same view, position and module label and differ only in the
        // availability flag.
        if(aBoolean){
            internetCallBack.isInternetAvailable(true,view,position,isFromWhichModule);
        }else{
            internetCallBack.isInternetAvailable(false,view,position,isFromWhichModule);
        }
    }

    /**
     * Implemented by the caller to receive the result, with the context it supplied echoed back so
     * one callback can serve many items.
     */
    public interface  InternetCallBack{
        public void isInternetAvailable(boolean isInternetAvailable,View view, int position,String isFromWhichModule);
    }
}
