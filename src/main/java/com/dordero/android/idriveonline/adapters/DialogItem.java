/*
 * A plain pair of an app name and its icon, held for a dialog list entry.
 */
package com.dordero.android.idriveonline.adapters;

import android.graphics.drawable.Drawable;

public class DialogItem
{
	public String app="";
	public Drawable icon;

	public DialogItem(String appname,Drawable appicon)
	{
		app=appname;
		icon=appicon;
	}

}
