/*
 * Pairs a display name with a drawable icon in two public fields.
 */
package app.adapters;

import android.graphics.drawable.Drawable;

public class IconItem {
	public Drawable icon;
	public String name;

	public IconItem(String name, Drawable icon) {
		this.name = name;
		this.icon = icon;
	}
}
