package com.dordero.android.idriveonline.tasks;

import android.content.Context;

import app.login.LoginTask;

/**
 * The sign-in task under the name the upload screens and the log lines use for it (app.login.LoginTask).
 */
public class LoginLTask extends LoginTask {

	public LoginLTask(Context context, String username, String password, String token) {
		super(context, username, password, token);
	}
}
