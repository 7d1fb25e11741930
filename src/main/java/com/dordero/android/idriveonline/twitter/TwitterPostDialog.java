package com.dordero.android.idriveonline.twitter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;

/**
 * Lets the user edit the tweet, prefilled with the share link, and hands the text to the caller's
 * tweet(String) when "Tweet" is pressed.
 */
public class TwitterPostDialog extends DialogFragment {

	private String message = "";
	private CommonShareInterface shareInterface;

	public TwitterPostDialog() {
	}

	public TwitterPostDialog(Activity activity, String message, CommonShareInterface shareInterface) {
		this.message = message;
		this.shareInterface = shareInterface;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final EditText tweetText = new EditText(requireActivity());
		tweetText.setText(message);
		tweetText.setSelection(tweetText.getText().length());
		return new AlertDialog.Builder(requireActivity()).setTitle(R.string.tweet).setView(tweetText)
				.setPositiveButton(R.string.tweet, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onTweet(tweetText.getText().toString());
					}
				}).setNegativeButton(R.string.cancel, null).create();
	}

	protected void onTweet(String text) {
		if (shareInterface != null)
			shareInterface.tweet(text);
	}
}
