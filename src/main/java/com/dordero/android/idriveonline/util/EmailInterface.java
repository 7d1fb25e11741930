/*
 * Builds and starts email-style send intents aimed at one chosen app component, to refer the app,
 * share links or re-share a link. Each public method reads names from the "IDrivePrefFile"
 * preferences to build the subject line. It then checks that the target app handles text/html for
 * ACTION_SEND and is not on the prefix blocklist. If both checks pass, the body is an HTML asset
 * template with its placeholders filled and passed through Html.fromHtml; otherwise the body is
 * plain text holding only the bare link or links. If no activity can take the intent, a toast is
 * shown instead of an exception.
 */
package com.dordero.android.idriveonline.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Html;

import com.dordero.android.idriveonline.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.ListIterator;

public class EmailInterface {

	// True if the target app can handle HTML content for ACTION_SEND.
	private static boolean shouldSendMailContent(ComponentName compName,
			Context context) {
		// Lists every default-category activity that accepts ACTION_SEND with type text/html, and
		// returns true at the first one whose package equals the target's package. The match is by
		// package only, so any such activity in the target's app counts, not just the given
		// component.
		PackageManager packageManager = context.getPackageManager();
		Intent test = new Intent();
		test.addCategory(Intent.CATEGORY_DEFAULT);
		test.setAction(Intent.ACTION_SEND);
		test.setType("text/html");
		List<ResolveInfo> list = packageManager.queryIntentActivities(test, 0);
		ListIterator<ResolveInfo> iterator = list.listIterator();
		while (iterator.hasNext()) {
			ResolveInfo resInfo = (ResolveInfo) iterator.next();
			if (resInfo.activityInfo.applicationInfo.packageName
					.equals(compName.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads refer1.html and replaces every occurrence of $USERNAME$ with user, and both $RLINK$
	 * and $referlink$ with link. If the asset cannot be read, readAssetFile returns what it read
	 * so far, possibly an empty string, so the body may be empty.
	 */
	private static String generateMailContentForRefer(Context context,
			String user, String link) {
		String content = "";
		content = content + readAssetFile("refer1.html", context);
		content = content.replace("$USERNAME$", user);
		content = content.replace("$RLINK$", link);
		content = content.replace("$referlink$", link);
		return content;
	}

	/**
	 * Plain-text body: the link wrapped in space, newline, space on both sides, e.g. "L" gives "
	 * \n L \n ".
	 */
	private static String generateContentForRefer(Context context, String link) {
		String content = " \n ";
		content = content + link;
		content = content + " \n ";
		return content;
	}

	/**
	 * The subject is the stored first name, or the username when the first name is empty, then a
	 * space and the refer subject string.
	 */
	public static void openMailIntentForRefer(ComponentName compName,
			Context context, String link) {
		String strUserName = "";

		SharedPreferences prefs = context.getSharedPreferences(
				"IDrivePrefFile",
				Context.MODE_PRIVATE);
		strUserName = prefs.getString("firstname", "");
		if (strUserName.equals("")) {
			strUserName = prefs.getString("username", "");
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setComponent(compName);
		intent.putExtra(
				Intent.EXTRA_SUBJECT,
				strUserName
						+ " "
						+ context.getResources().getString(
								R.string.MAIL_SUBJECT_FOR_REFER));
		if ((shouldSendMailContent(compName, context))
				&& (shouldSendForThisApp(compName))) {
			intent.setType("text/html");
			intent.putExtra(Intent.EXTRA_TEXT, Html
					.fromHtml(generateMailContentForRefer(context,
							strUserName, link)));
		} else {
			intent.setType("text/*");
			intent.putExtra(Intent.EXTRA_TEXT,
					generateContentForRefer(context, link));
		}
		try {
			// Starting an activity from a context that is not an Activity requires
			// FLAG_ACTIVITY_NEW_TASK. setFlags replaces any flags set earlier.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Utility.showToast(context, context.getResources().getString(
					R.string.NO_EMAIL_CLIENTS_INSTALLED));
		}
		return;
	}

	/**
	 * Returns with no effect when context is null. The subject is "first last subject" unless both
	 * names are empty, in which case the username is used. With only one name set, the empty one
	 * still adds its space, e.g. first "Ann" and last "" give "Ann  " followed by the subject.
	 */
	public static void openMailIntentForReShare(ComponentName compName,
			Context context, String link) {
		if (context == null) {
			return;
		}

		String strFirstName = "";
		String strLastName = "";
		SharedPreferences prefs = context.getSharedPreferences(
				"IDrivePrefFile",
				Context.MODE_PRIVATE);

		strFirstName = prefs.getString("firstname", "");
		strLastName = prefs.getString("lastname", "");

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setComponent(compName);
		if (strFirstName.equalsIgnoreCase("")
				&& strLastName.equalsIgnoreCase("")) {
			String userName = prefs.getString("username", "");
			intent.putExtra(
					Intent.EXTRA_SUBJECT,
					userName
							+ " "
							+ context.getResources().getString(
									R.string.MAIL_SUBJECT_FOR_SHARE));
		} else {
			intent.putExtra(
					Intent.EXTRA_SUBJECT,
					strFirstName
							+ " "
							+ strLastName
							+ " "
							+ context.getResources().getString(
									R.string.MAIL_SUBJECT_FOR_SHARE));

		}

		if ((shouldSendMailContent(compName, context))
				&& (shouldSendForThisApp(compName))) {
			intent.setType("text/html");
			intent.putExtra(Intent.EXTRA_TEXT,
					Html.fromHtml(generateMailContentForReShare_template(
							context, link)));
		} else {
			intent.setType("text/*");
			intent.putExtra(Intent.EXTRA_TEXT,
					generateContentForReShare(context, link));
		}
		try {
			// Unlike the other launch methods, only FLAG_ACTIVITY_CLEAR_TASK is set here.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Utility.showToast(context, context.getResources().getString(
					R.string.NO_EMAIL_CLIENTS_INSTALLED));
		}
		return;
	}

	/**
	 * sharedInfo is read as pairs with links at odd indices. The HTML path uses only
	 * sharedInfo[1], so it needs at least two elements. The plain path includes every odd-index
	 * link.
	 */
	public static void openMailIntentForShare(ComponentName compName,
			Context context,
			String[] sharedInfo) {
		if (context == null) {
			return;
		}

		String strFirstName = "";
		String strLastName = "";
		SharedPreferences prefs = context.getSharedPreferences(
				"IDrivePrefFile",
				Context.MODE_PRIVATE);

		strFirstName = prefs.getString("firstname", "");
		strLastName = prefs.getString("lastname", "");

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setComponent(compName);
		if (strFirstName.equalsIgnoreCase("")
				&& strLastName.equalsIgnoreCase("")) {
			String userName = prefs.getString("username", "");
			intent.putExtra(
					Intent.EXTRA_SUBJECT,
					userName
							+ " "
							+ context.getResources().getString(
									R.string.MAIL_SUBJECT_FOR_SHARE));
		} else {
			intent.putExtra(
					Intent.EXTRA_SUBJECT,
					strFirstName
							+ " "
							+ strLastName
							+ " "
							+ context.getResources().getString(
									R.string.MAIL_SUBJECT_FOR_SHARE));

		}

		if ((shouldSendMailContent(compName, context))
				&& (shouldSendForThisApp(compName))) {
			intent.setType("text/html");
			intent.putExtra(Intent.EXTRA_TEXT, Html
					.fromHtml(generateMailContentForShare_template(context,
							sharedInfo)));
		} else {
			intent.setType("text/*");
			intent.putExtra(Intent.EXTRA_TEXT,
					generateContentForShare(context, sharedInfo));
		}
		try {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Utility.showToast(context, context.getResources().getString(
					R.string.NO_EMAIL_CLIENTS_INSTALLED));
		}
		return;
	}

	/**
	 * Same subject and body rules as openMailIntentForShare, but uses ACTION_SENDTO with a mailto:
	 * URI and fills in a recipient.
	 */
	public static void openMailIntentForShareNew(ComponentName compName,
			Context context,
			String[] sharedInfo, String emailids) {
		if (context == null) {
			return;
		}

		String strFirstName = "";
		String strLastName = "";
		SharedPreferences prefs = context.getSharedPreferences(
				"IDrivePrefFile",
				Context.MODE_PRIVATE);

		strFirstName = prefs.getString("firstname", "");
		strLastName = prefs.getString("lastname", "");

		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setComponent(compName);
		if (strFirstName.equalsIgnoreCase("")
				&& strLastName.equalsIgnoreCase("")) {
			String userName = prefs.getString("username", "");
			intent.putExtra(
					Intent.EXTRA_SUBJECT,
					userName
							+ " "
							+ context.getResources().getString(
									R.string.MAIL_SUBJECT_FOR_SHARE));
		} else {
			intent.putExtra(
					Intent.EXTRA_SUBJECT,
					strFirstName
							+ " "
							+ strLastName
							+ " "
							+ context.getResources().getString(
									R.string.MAIL_SUBJECT_FOR_SHARE));

		}

		if ((shouldSendMailContent(compName, context))
				&& (shouldSendForThisApp(compName))) {
			intent.setType("text/html");
			intent.putExtra(Intent.EXTRA_TEXT, Html
					.fromHtml(generateMailContentForShare_template(context,
							sharedInfo)));
		} else {
			intent.setType("text/*");
			intent.putExtra(Intent.EXTRA_TEXT,
					generateContentForShare(context, sharedInfo));
		}
		// emailids becomes a one-element EXTRA_EMAIL array, so the whole string is passed as a
		// single recipient entry even if it lists several addresses.
		String[] to = { emailids };
		try {

			intent.setData(Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_EMAIL, to);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Utility.showToast(context, context.getResources().getString(
					R.string.NO_EMAIL_CLIENTS_INSTALLED));
		}
		return;
	}

	// Apps whose package starts with one of these names get plain text only.
	private static boolean shouldSendForThisApp(ComponentName compName) {
		// A package is blocked when its name starts with a listed prefix. The loop stops at the
		// first match, and with no match the result stays true.
		boolean shouldSendForThisApp = true;
		String appDisabledNames[] = { "com.box.android" };
		int length = appDisabledNames.length;
		for (int i = 0; i < length; i++) {
			if (compName.getPackageName().startsWith(appDisabledNames[i])) {
				shouldSendForThisApp = false;
				break;
			}
		}
		return shouldSendForThisApp;
	}

	/**
	 * Fills reshare.html: $USERNAME$ gets the stored username, and both $filelink$ and $file0$ get
	 * the same link.
	 */
	private static String generateMailContentForReShare_template(
			Context context, String link) {
		String msg = "";
		String content = "";
		content += readAssetFile("reshare.html", context);
		content = content.replace("$USERNAME$", msg + getUsername(context));
		content = content.replace("$filelink$", link);
		content = content.replace("$file0$", link);
		return content;
	}

	/**
	 * Fills share1.html the same way, using only the first link, sharedInfo[1]. An array shorter
	 * than two throws ArrayIndexOutOfBoundsException.
	 */
	private static String generateMailContentForShare_template(Context context,
			String[] sharedInfo) {
		String msg = "";
		String content = "";
		content += readAssetFile("share1.html", context);

		content = content.replace("$USERNAME$", msg + getUsername(context));
		content = content.replace("$filelink$", sharedInfo[1]);
		content = content.replace("$file0$", sharedInfo[1]);
		return content;
	}

	// Links are at the odd indices of sharedInfo.
	private static String generateContentForShare(Context context,
			String[] sharedInfo) {
		StringBuilder sb = new StringBuilder();

		// Appends each odd-index entry wrapped in single spaces, e.g. {"a","L1","b","L2"} gives "
		// L1  L2 ", with two spaces between links. An array of length 0 or 1 gives "".
		for (int i = 1; i < sharedInfo.length; i += 2) {
			sb.append(" " + sharedInfo[i].toString() + " ");
		}

		return sb.toString();
	}

	/**
	 * Gives the link padded with one space on each side, e.g. " L ".
	 */
	private static String generateContentForReShare(Context context, String link) {
		String msg = "";
		String content = msg;
		content = content + " " + link + " ";
		return content;
	}

	/**
	 * Reads only the "username" key, never the first or last name, and defaults to "".
	 */
	private static String getUsername(Context context) {
		String userName = "";

		SharedPreferences prefs = context.getSharedPreferences(
				"IDrivePrefFile",
				Context.MODE_PRIVATE);
		userName = prefs.getString("username", "");
		return userName;
	}

	/**
	 * readLine drops line terminators and none are added back, so text at the end of one line runs
	 * straight into the start of the next. On IOException the stack trace is printed and whatever
	 * was read so far is returned, possibly "". The finally block closes the reader only if it was
	 * opened.
	 */
	private static String readAssetFile(String path, Context context) {
		StringBuilder builder = new StringBuilder();
		BufferedReader reader = null;
		try {
			InputStream in = context.getAssets().open(path);
			reader = new BufferedReader(new InputStreamReader(
					in));
			String line = null;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return builder.toString();
	}
}
