/*
 * Puts the given text on the system clipboard as a plain-text clip labelled "link", then shows a
 * toast confirming that a link was created.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;

import com.dordero.android.idriveonline.R;

public class LinkClipboard {

    @SuppressLint("NewApi")
    public static void copyLink(Context context, String text) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getApplicationContext().getSystemService(context.CLIPBOARD_SERVICE);
        android.content.ClipData clip = ClipData.newPlainText("link", text);
        clipboard.setPrimaryClip(clip);

        AppUtils.showToast2(context, context.getResources().getString(R.string.SUCCESS_LINK_CREATED));
    }


}
