package com.dordero.android.idriveonline.util;

/**
 * {@link app.util.ImageCache} under this package's name, for the adapters and screens that import
 * it from here (its nested ImageCacheParams and static helpers are inherited).
 */
public class ImageCache extends app.util.ImageCache {

	public ImageCache(ImageCacheParams cacheParams) {
		super(cacheParams);
	}
}
