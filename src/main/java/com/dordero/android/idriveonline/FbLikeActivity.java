/*
 * Shows a mobile web page in a WebView and tracks whether the user has liked it, then returns that
 * flag to the calling activity. onCreate reads the starting flag from the intent extra "like" and
 * loads pageUrl. The nested client checks each loaded resource URL for the like and unlike markers
 * and updates the shared liked field. Back presses step back through the web history; once none is
 * left, liked goes back into the intent and the activity finishes with RESULT_OK. When the page is
 * not yet liked, a back press first starts a background fetch, and goBackOrFinish reads its
 * result.
 */
package com.dordero.android.idriveonline;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import app.util.BackgroundTask;
import app.util.WebHelper;

public class FbLikeActivity extends Activity {
	
	private WebView webView;
	WebHelper helper;
	
	// markers in a loaded resource URL for the like and unlike actions
	private final String fanMarker = "?" + "fan&";
	private final String unfanMarker = "?" + "unfan&";
	// page loaded into the web view
	private final String pageUrl = "https://m.facebook.com/"
			+ "179224278770517";
	
	/**
	 * Shared by the activity and its web client; this is the value handed back in the "like"
	 * extra.
	 */
	private boolean liked = false;
	private String pageSource = "";
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facebook_like);
        //set initial facebook page like status
        final Intent intent1 = getIntent();
		final Bundle extras = intent1.getExtras();
		// getBoolean returns false when the key is absent, so a caller that passes no flag starts
		// as not liked.
		liked = extras.getBoolean("like");
        
        webView = (WebView)findViewById(R.id.webview);
        
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting the client before loadUrl lets it see the first page's resources and show the
        // progress dialog for that load.
        webView.setWebViewClient(new LikeWebViewClient());
        webView.loadUrl(pageUrl);

    }
    
    @Override
    public void onBackPressed() {
    	// A liked state needs no check, so back goes straight to history navigation.
    	if (liked) {
    		if (!webView.canGoBack()) {
    		    // no history left: return the like state to the caller
    		    final Intent intent1 = getIntent();
        		intent1.putExtra("like", liked);
        		setResult(RESULT_OK, intent1);
        		finish();            
        	} else {
        		webView.goBack();
        	}    		
    	} else {
    		// not liked yet: fetch the page in the background to check the like state
    		helper = new WebHelper(this, this);
        	helper.execute(BackgroundTask.FETCH, new String[0]);    		
    	}
    }
    
    public void goBackOrFinish() {

        // This reads helper's result, so it relies on helper having been set in onBackPressed. Any
        // result that contains "likes" sets liked to true, but nothing here sets it back to false.
        pageSource = helper.getNextPageUrl();
        if (pageSource.contains("likes")) {
            liked = true;
        }
        
        if (!webView.canGoBack()) {
            // no history left: return the like state to the caller
            final Intent intent1 = getIntent();
            intent1.putExtra("like", liked);
            setResult(RESULT_OK, intent1);
            finish();
            
        } else {
            webView.goBack();
        }
    }
    
    class LikeWebViewClient extends WebViewClient{
    	
    	/**
    	 * One dialog is reused for every page: onPageStarted shows it and the next loaded resource
    	 * dismisses it.
    	 */
    	ProgressDialog progressDialog = new ProgressDialog(FbLikeActivity.this);
    	
    	@Override
    	public void onLoadResource(WebView view, String url) {
    	    super.onLoadResource(view, url);
    	    
    	    try{
            	// An IllegalArgumentException from dismiss is swallowed, so resource loading goes
            	// on when the dialog is not attached.
            	progressDialog.dismiss();
            }catch(IllegalArgumentException e){}
    	    
    		boolean fan = url.indexOf(fanMarker) > -1;
    		boolean unfan = url.indexOf(unfanMarker) > -1;
    		
    		// Resources from other pages are ignored: a marker only counts when the URL also holds
    		// the same digit string that pageUrl ends with.
    		boolean iam = url.indexOf("179224278770517") > -1;
    		
    		if (iam == false) {
    			return;
    		}
    		
    		// The fan marker is checked first, so a matching URL that holds both markers counts as
    		// a like. A URL with only the unfan marker clears liked instead.
    		if (fan == true) {
    			liked = true;
    			Toast.makeText(
    					FbLikeActivity.this.getApplicationContext(),  
    					R.string.SELECTED_LIKE,
    					Toast.LENGTH_LONG).show();
    			
    		} else if (unfan == true) {
    			liked = false;
    			Toast.makeText(
    					FbLikeActivity.this.getApplicationContext(), 
    					R.string.SELECTED_UNLIKE,
    					Toast.LENGTH_LONG).show();
    		}
    		
    	}
    	
    	@Override
    	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
    	    return super.shouldOverrideKeyEvent(view, event);
    	}
    	
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		// always keep all outgoing url calls in the same webview
    		return false;
    	}
    	
    	@Override
    	public void onPageFinished(WebView view, String url) {
    		super.onPageFinished(view, url);
    	}
    	
    	@Override
    	public void onReceivedError(WebView view, int errorCode,
    			String description, String failingUrl) {
    		super.onReceivedError(view, errorCode, description, failingUrl);
    	} 

    	@Override
    	public void onFormResubmission(WebView view, Message dontResend, 
    			Message resend) {
    		super.onFormResubmission(view, dontResend, resend);
    	}
    	
    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		super.onPageStarted(view, url, favicon);
    		progressDialog.setMessage(FbLikeActivity.this.getResources().getString(R.string.MESG_LOADING));
            try{
                // A BadTokenException, thrown when the activity window cannot host the dialog, is
                // ignored so the page keeps loading.
                progressDialog.show();
            }catch(WindowManager.BadTokenException e){}
    	}
    	
    	@Override
    	public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
    		super.onUnhandledKeyEvent(view, event);
    	}
    }

}
