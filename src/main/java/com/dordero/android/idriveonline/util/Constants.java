package com.dordero.android.idriveonline.util;

/**
 * Shared constants: list adapter modes and the columns of the upload category table
 * (MyIDriveOnlineProvider, table "uploadcategorytable"). Each row is one category queued by one module.
 */
public class Constants {

	/** Adapter mode: plain browsing, no check boxes. */
	public static final Integer NON_EDIT_MODE = 0;
	/** Adapter mode: items can be selected. */
	public static final Integer EDIT_MODE = 1;
	public static final Integer BROWSE_MODE = NON_EDIT_MODE;

	/** Permissions asked of the legacy Facebook login when sharing. */
	public static final String[] permissions = new String[] { "publish_stream" };

	/** Category of the row (1 photos, 2 videos, ...). */
	public static final String UPLOAD_CATEGORY_COL_NAME = "categoryname";
	/** Module that queued the category (1..4; 2 auto camera, 3 scheduled backup). */
	public static final String UPLOAD_CATEGORY_COL_FROM_MODULE = "frommodule";
	/** 1 while the category is the one being uploaded, else 0. */
	public static final String UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD = "iscurrentupload";
	/** Progress of the category's upload. */
	public static final String UPLOAD_CATEGORY_COL_UPLOAD_STATUS = "uploadstatus";

	public static final String CREATE_UPLOAD_CATEGORY_TABLE = "create table if not exists uploadcategorytable("
			+ "_id integer primary key autoincrement, "
			+ UPLOAD_CATEGORY_COL_NAME + " integer not null, "
			+ UPLOAD_CATEGORY_COL_FROM_MODULE + " integer not null default 0, "
			+ UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " integer not null default 0, "
			+ UPLOAD_CATEGORY_COL_UPLOAD_STATUS + " integer not null default 0, "
			+ "UNIQUE(" + UPLOAD_CATEGORY_COL_NAME + "," + UPLOAD_CATEGORY_COL_FROM_MODULE + ") ON CONFLICT IGNORE)";
}
