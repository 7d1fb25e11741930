package com.dordero.android.idriveonline;

import android.app.Activity;

/**
 * The app's numbered progress/message dialog under the name its screens use for it: the dialog
 * types, their texts and the host callbacks are those of OtpDialogFragment.
 */
public class ErrorDialog extends OtpDialogFragment {

	public ErrorDialog() {
	}

	public ErrorDialog(int id) {
		super(id);
	}

	public ErrorDialog(int id, Activity a) {
		super(id, a);
	}

	public ErrorDialog(int id, String str, Activity a) {
		super(id, str, a);
	}

	public ErrorDialog(int id, DialogConfirmListener listener) {
		super(id, listener);
	}
}
