/*
 * Supplies image views to a cover-flow gallery. Subclasses provide the share entries, the image
 * fetcher and bitmaps, and getView picks a picture for each entry. Folders get a fixed folder
 * drawable, and files flagged "y" for thumbnail get an image loaded by the fetcher from a URL
 * built in getServerURL. Other files get a large icon chosen by extension. getItem keeps created
 * bitmaps in a position-keyed map of weak references, so a bitmap is rebuilt only after it has
 * been collected.
 */
package com.dordero.android.idriveonline.coverflow;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.ImageFetcher;
import com.dordero.android.idriveonline.util.ShareInfo;
import com.dordero.android.idriveonline.util.Utility;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * An abstract implementation of adapter to supply resources to the {@link com.dordero.android.idriveonline.coverflow.CoverFlow} component,
 * it loads from internal resources, if the resource did not exist then creates it and cache it. 
 * 
 * It can be used to provide {@link Bitmap} resources to the cover flow component.
 * 
 */
public abstract class AbstractCoverFlowImageAdapter extends BaseAdapter {
    private static final String TAG = AbstractCoverFlowImageAdapter.class.getSimpleName();
    
    /**
     * Width and height must be set before views are created; left at 0, they give zero-size layout
     * params.
     */
    private float width = 0;
    private float height = 0;
    /**
     * Last "syncEnabled" preference read by getServerURL. "YES" together with
     * Utility.isSyncListing selects the sync server and credentials.
     */
    public String strSyncEnabled="";
    ImageView imgView = null;
    public ImageFetcher thumbImageFetcher = null;
    
    public synchronized void setWidth(float width) {
    	
        this.width = width;
    }
    
    public synchronized void setHeight(float height) {
        this.height = height;
    }
    
    /**
     * Cached resources.
     */
    private final Map<Integer, WeakReference<Bitmap>> bitmapMap = new HashMap<Integer, WeakReference<Bitmap>>();
    
    /**
     * Creates a bitmap resource to be shown in Gallery component
     * @param position when non-negative, specifies the index position of the resource to be shown
     * @return an initialized bitmap resource to be shown in Gallery 
     */
    protected abstract Bitmap createBitmap(int position);
    protected abstract ImageFetcher getImageLoaderInstance();
    protected abstract ShareInfo getShareList(int position);
    
    /**
     * Returns the cached bitmap while its weak reference still holds one; otherwise calls
     * createBitmap and caches the result. A null from createBitmap is stored as an empty
     * reference, so it is requested again on the next call.
     */
    @Override
    public final Bitmap getItem(int position) {
        WeakReference<Bitmap> weakBitmapReference = bitmapMap.get(position);
        if (weakBitmapReference != null) {
            Bitmap existingBitmap = weakBitmapReference.get();
            if (existingBitmap != null) {
                return existingBitmap;
            }
        }

        Bitmap bitmap = createBitmap(position);
        bitmapMap.put(position, new WeakReference<Bitmap>(bitmap));

        return bitmap;
    }

    @Override
    public final synchronized long getItemId(int position) {
        return (long) position;
    }

    /**
     * A passed convertView is reused and taken to be an ImageView made here earlier; new views get
     * the configured width and height as gallery layout params.
     */
    @Override
    public final synchronized ImageView getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = null;

        if (convertView == null) {
            final Context context = parent.getContext();
            imageView = new ImageView(context);
            imageView.setLayoutParams(new Gallery.LayoutParams((int)width, (int)height));
        } else {
            imageView = (ImageView) convertView;
        }
        
        ShareInfo shareInfo = getShareList(position);
        String fileType = shareInfo.fileType;
		String fileName = shareInfo.fileName;
		String fileThumb = shareInfo.filehasThumb;
		// The extension is the text after the last dot: "a.JPG" gives "JPG". With no dot,
		// lastIndexOf gives -1, so the whole name is used and "notes" stays "notes".
		String strExt = fileName.substring(fileName.lastIndexOf(".")+1);
		thumbImageFetcher = getImageLoaderInstance();
		
		// Entries whose type is neither "folder" nor "file" leave the view's current image
		// untouched.
		if (fileType.equalsIgnoreCase("folder")) {
			Bitmap bitmap = BitmapFactory.decodeResource(
					parent.getResources(),R.drawable.folder_big);
			imageView.setImageBitmap(bitmap);			
		} else if (fileType.equalsIgnoreCase("file")) {			
			if(fileThumb.equalsIgnoreCase("y")){
				String imageurl = getServerURL(shareInfo,parent.getContext());
				thumbImageFetcher.loadImage(imageurl, imageView);
			}else{
				Bitmap bitmap = ((BitmapDrawable)parent.getResources()
						.getDrawable(Utility.getDrawableIDLargeIcon(strExt))).getBitmap();
				imageView.setImageBitmap(bitmap);
			}			
		}	
                
        return imageView;
    }

	/**
	 * Builds the thumbnail URL from stored preferences. It uses the sync server and credentials
	 * when syncEnabled is "YES" and Utility.isSyncListing is set, and otherwise the regular
	 * username, password and server name. A non-empty stored key is decrypted, then the key,
	 * credentials and file path are URL-encoded as UTF-8. If a step throws, values assigned before
	 * it are kept and the rest stay empty strings.
	 */
	public String getServerURL(ShareInfo shareInfo,Context context){		
		SharedPreferences settings =  context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);		
		strSyncEnabled = settings.getString("syncEnabled", "");		
		String strUsername = "";
        String strPassword = "";
        String strServerName = "";
        String strEncPass = "";
		String strpath = "";
				
		try{
				strEncPass = settings.getString("encpassword", "");				
			if(strSyncEnabled.equals("YES") && Utility.isSyncListing){
				strServerName = settings.getString("idrive_sync_server_address", "");
				strUsername =  URLEncoder.encode(settings.getString("idrivesync_username", ""),"UTF-8");
				strPassword =  URLEncoder.encode(settings.getString("idrivesync_password", ""),"UTF-8");			
			}else{
				strUsername = URLEncoder.encode(settings.getString("username", ""),"UTF-8");
				strPassword = URLEncoder.encode(settings.getString("password", ""),"UTF-8");
				strServerName = settings.getString("servername", "");
			}
			if(strEncPass != null && !strEncPass.equalsIgnoreCase(""))
				strEncPass = Utility.getDecryptedPvtKey(context.getApplicationContext(), strEncPass);
			strEncPass = URLEncoder.encode(strEncPass, "UTF-8");
			strpath = URLEncoder.encode(shareInfo.filePath,"UTF-8");
			
		}catch (Exception e) {
		}
		
		String strURL = "https://" + strServerName
						+ "/evs/getThumbnail";			
		String newUrl = new String(strURL + "?"
				+ "uid" + "=" + strUsername + "&"
				+ "pwd" + "=" + strPassword + "&"
				+ "p" + "=" + strpath + "&"
				+ "thumbnail_type" + "=I"
				+ "&version" + "=" + shareInfo.fileVersion
				+ "&" + "pvtkey" + "=" + strEncPass);				
		
		return newUrl;
	}
    
    
}
