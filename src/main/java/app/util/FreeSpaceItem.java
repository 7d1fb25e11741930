package app.util;

/**
 * One row of the free-space list: an icon, a title and a detail text.
 */
public class FreeSpaceItem {

	private int iconResId;
	private String title;
	private String detail;

	public FreeSpaceItem(int iconResId, String title, String detail) {
		this.iconResId = iconResId;
		this.title = title;
		this.detail = detail;
	}

	public int getIconResId() {
		return iconResId;
	}

	public String getTitle() {
		return title;
	}

	public String getDetail() {
		return detail;
	}
}
