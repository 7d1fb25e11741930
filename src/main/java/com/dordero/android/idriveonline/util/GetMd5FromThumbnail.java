package com.dordero.android.idriveonline.util;

import android.content.Context;

import app.util.ThumbnailUtils;

/**
 * Checksum of a photo or video as the backup compares it with the server: the MD5 of its
 * MediaStore thumbnail, computed by ThumbnailUtils.getThumbnailHash. Returns "" on failure.
 */
public class GetMd5FromThumbnail {

	/**
	 * @param path     full path of the media file
	 * @param id       MediaStore _ID of the file
	 * @param mimeType "image", "video" or a mime type
	 */
	public static String getMD5(Context context, String path, String id, String mimeType) {
		return ThumbnailUtils.getThumbnailHash(context, path, id, mimeType);
	}
}
