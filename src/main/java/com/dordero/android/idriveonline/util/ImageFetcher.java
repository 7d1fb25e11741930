package com.dordero.android.idriveonline.util;

import android.content.Context;

import app.util.HttpDiskCache;

/**
 * {@link HttpDiskCache} (image loader that fetches over HTTP into a disk cache) under this
 * package's name, for the adapters and screens that import it from here.
 */
public class ImageFetcher extends HttpDiskCache {

	public ImageFetcher(Context context, int imageSize) {
		super(context, imageSize);
	}
}
