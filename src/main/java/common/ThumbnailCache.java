package common;

import android.content.Context;

import com.dordero.android.idriveonline.util.ImageFetcher;

/**
 * The list thumbnails' image loader (ImageFetcher) under the name the file list fragment uses for
 * the cache its host activity keeps.
 */
public class ThumbnailCache extends ImageFetcher {

	public ThumbnailCache(Context context, int imageSize) {
		super(context, imageSize);
	}
}
