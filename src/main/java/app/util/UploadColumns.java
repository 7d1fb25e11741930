package app.util;

import com.dordero.android.idriveonline.util.Constants;

/**
 * The names the newer code uses for {@link Constants}: list adapter modes and the columns of the
 * upload category table.
 */
public class UploadColumns extends Constants {

	// Adapter modes: browsing.
	public static final Integer NORMAL_MODE = NON_EDIT_MODE;
	public static final Integer MODE_NORMAL = NON_EDIT_MODE;
	public static final Integer VIEW_MODE_NORMAL = NON_EDIT_MODE;
	public static final Integer DEFAULT_MODE = NON_EDIT_MODE;
	public static final Integer MODE_DEFAULT = NON_EDIT_MODE;
	public static final Integer VIEW_MODE_DEFAULT = NON_EDIT_MODE;
	public static final Integer DEFAULT_VIEW_MODE = NON_EDIT_MODE;
	public static final Integer VIEW_MODE_LIST = NON_EDIT_MODE;
	public static final Integer NORMAL = NON_EDIT_MODE;
	public static final Integer MODE_VIEW = NON_EDIT_MODE;
	public static final Integer MODE_ALL = NON_EDIT_MODE;

	// Adapter modes: selecting.
	public static final Integer SELECT_MODE = EDIT_MODE;
	public static final Integer SELECTION_MODE = EDIT_MODE;
	public static final Integer MODE_SELECT = EDIT_MODE;
	public static final Integer MODE_SELECTION = EDIT_MODE;
	public static final Integer MODE_SELECTED = EDIT_MODE;
	public static final Integer VIEW_MODE_SELECT = EDIT_MODE;

	// Column: category.
	public static final String CATEGORY = UPLOAD_CATEGORY_COL_NAME;
	public static final String category = UPLOAD_CATEGORY_COL_NAME;
	public static final String COLUMN_CATEGORY = UPLOAD_CATEGORY_COL_NAME;
	public static final String mimeColumn = UPLOAD_CATEGORY_COL_NAME;
	public static final String FILE_TYPE = UPLOAD_CATEGORY_COL_NAME;
	public static final String PRIMARY_SORT_COLUMN = UPLOAD_CATEGORY_COL_NAME;

	// Column: module that queued the category.
	public static final String MODULE = UPLOAD_CATEGORY_COL_FROM_MODULE;
	public static final String module = UPLOAD_CATEGORY_COL_FROM_MODULE;
	public static final String MODULE_ID = UPLOAD_CATEGORY_COL_FROM_MODULE;
	public static final String SECONDARY_SORT_COLUMN = UPLOAD_CATEGORY_COL_FROM_MODULE;

	// Column: 1 while the category is being uploaded.
	public static final String IS_CURRENT = UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD;
	public static final String IS_ACTIVE = UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD;
	public static final String COLUMN_ACTIVE = UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD;
	public static final String active = UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD;
	public static final String flagColumn = UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD;
	public static final String ENABLED = UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD;
	public static final String enabled = UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD;
	public static final String IS_ENABLED = UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD;
	public static final String IS_PROCESSING = UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD;
	public static final String UPLOADING = UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD;

	// Column: progress of the category's upload.
	public static final String STATUS = UPLOAD_CATEGORY_COL_UPLOAD_STATUS;
	public static final String status = UPLOAD_CATEGORY_COL_UPLOAD_STATUS;
	public static final String state = UPLOAD_CATEGORY_COL_UPLOAD_STATUS;
	public static final String COLUMN_STATUS = UPLOAD_CATEGORY_COL_UPLOAD_STATUS;
	public static final String statusColumn = UPLOAD_CATEGORY_COL_UPLOAD_STATUS;
	public static final String uploadState = UPLOAD_CATEGORY_COL_UPLOAD_STATUS;

	public static final String CREATE_CATEGORY_TABLE = CREATE_UPLOAD_CATEGORY_TABLE;
}
