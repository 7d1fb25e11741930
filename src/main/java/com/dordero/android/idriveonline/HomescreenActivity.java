package com.dordero.android.idriveonline;

import android.os.Bundle;

/**
 * The signed-out first screen: sign in, sign up and the "trouble logging in" choices.
 */
public class HomescreenActivity extends IDriveActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getClass().getName());
		setContentView(R.layout.activity_homescreen);
	}
}
