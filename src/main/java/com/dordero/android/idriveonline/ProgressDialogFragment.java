package com.dordero.android.idriveonline;

/**
 * The app's numbered progress dialog (OtpDialogFragment's dialog types, e.g. 70 "sharing") under
 * the name the share screens use for it, as ErrorDialog is for its message dialogs.
 */
public class ProgressDialogFragment extends OtpDialogFragment {

	public ProgressDialogFragment() {
	}

	public ProgressDialogFragment(int id) {
		super(id);
	}
}
