/*
 * Feeds share entries to the cover-flow base adapter and gives it a thumbnail ImageFetcher. The
 * fetcher is backed by a cache named "smallthumb" that uses 10% of app memory. The entries sit in
 * a static list, so every instance shows the list passed to the latest setResources call.
 * createBitmap returns null, so getItem yields no bitmap, and the pictures come only from getView
 * and the fetcher.
 */
package com.dordero.android.idriveonline.coverflow;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.ImageCache;
import com.dordero.android.idriveonline.util.ImageFetcher;
import com.dordero.android.idriveonline.util.ShareInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * An image adapter which supplies share entries and their thumbnails to the cover flow.
 * 
 */
public class ResourceImageAdapter extends AbstractCoverFlowImageAdapter {

    /**
     * Share entries shown by the adapter.
     */
    private static final List<ShareInfo> IMAGE_RESOURCE_IDS = new ArrayList<ShareInfo>(20);
    
    /**
     * Separate from the base class's field of the same name; the base class reaches this one
     * through getImageLoaderInstance.
     */
    private ImageFetcher thumbImageFetcher = null;
	protected boolean mPauseWork = false;
	protected Resources mResources;

	final Context context;
    
    /**
     * Simple constructor.
     * @param context execution context.
     */
    public ResourceImageAdapter(Context context,FragmentManager fragmnetmanager) {    	
    	 this.context = context;
    	 mResources = context.getResources();
    	 ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context, "smallthumb");
    	 Integer mImageThumbSize = mResources.getDimensionPixelSize(R.dimen.image_thumbnail_size);
    	 cacheParams.setMemCacheSizePercent(context, 0.10f); // Set memory cache to 10% of app memory
    	 // The fetcher decodes at the pixel size from R.dimen.image_thumbnail_size, and its cache
    	 // is attached through the given fragment manager.
    	 thumbImageFetcher = new ImageFetcher(context, mImageThumbSize);
    	 thumbImageFetcher.addImageCache(fragmnetmanager, cacheParams);
        
    }

    /**
     * Replaces the shown share entries.
     */
    public void setResources(ArrayList<ShareInfo> resourceIds) {
    	// Copies the entries in order, so index i is always the next append position.
    	// notifyDataSetChanged then makes the attached cover flow redraw.
    	int i = 0;
    	IMAGE_RESOURCE_IDS.clear();
        for (ShareInfo resourceId : resourceIds) {
        	IMAGE_RESOURCE_IDS.add(i,resourceId);
            i++;
        } 
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (IMAGE_RESOURCE_IDS.size()); 
    }

    @Override
    protected Bitmap createBitmap(int position) {
        return (null);
    }
    
    public void clearResources() {
    }

	@Override
	protected ImageFetcher getImageLoaderInstance() {
		return thumbImageFetcher;
	}

	@Override
	protected ShareInfo getShareList(int position) {
		ShareInfo shareInfo = IMAGE_RESOURCE_IDS.get(position);
		return shareInfo;
	}
}
