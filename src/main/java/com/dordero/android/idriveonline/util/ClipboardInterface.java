/*
 * Copies a link to the system clipboard as plain text using whichever clipboard API the device's
 * SDK level offers, then confirms with a toast.
 */
package com.dordero.android.idriveonline.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.dordero.android.idriveonline.R;

public class ClipboardInterface {
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static void copyLink(Context context, String link)
	{
		// Honeycomb and later use the content clipboard with a ClipData labelled "link", and older
		// devices use the text clipboard.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
			android.content.ClipData clip = android.content.ClipData.newPlainText("link", link);
	        clipboard.setPrimaryClip(clip);
		}else
		{
			android.text.ClipboardManager clipboard=(android.text.ClipboardManager) context.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE); 
			clipboard.setText(link);
		}
		// The confirmation toast is shown after either branch.
		Utility.showToast(context, context.getResources().getString(R.string.SUCCESS_LINK_CREATED));
	}
}
