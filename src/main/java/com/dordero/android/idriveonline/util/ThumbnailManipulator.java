/*
 * Static helpers for cached image files kept in external storage under
 * Android/data/<package>/cache, in the folders thumbs, smallthumb, pager and http. The rotate
 * methods build a file's path, and only when it exists and is readable they hand it to
 * rotateImageAtPath. That method decodes the image, turns it with rotateBitmap and writes it back
 * over the same file as PNG. The rename methods move a file to a new name inside the same folder.
 * copyFile copies with file channels, and getUrlForTinyThumb only builds a path.
 */
package com.dordero.android.idriveonline.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class ThumbnailManipulator 
{
	public static void deleteIntermediateThumbnail(Activity activity, String name)
	{
		// The folder path and name are joined as strings; for example name "a.jpg" gives
		// ".../cache/pager/a.jpg".
		String tempIdeVamcDbPath	= new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + activity.getApplication().getPackageName() + "/cache/pager") + "/" + name;
		File tempFile				= null;
		tempFile					= new File(tempIdeVamcDbPath);
		// A missing or unreadable file is skipped; the result of delete is not checked.
		if (tempFile.exists() && tempFile.canRead())
			tempFile.delete();		
	}
	
	public static void rotateTinyThumbnail(Activity activity, String name, int rotation)
	{
		String tempIdeVamcDbPath	= new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + activity.getApplication().getPackageName() + "/cache/thumbs") + "/" + name;
		File tempFile				= null;
		tempFile					= new File(tempIdeVamcDbPath);
		if (tempFile.exists() && tempFile.canRead())
			rotateImageAtPath(tempIdeVamcDbPath, rotation);		
	}
	
	public static void rotateSmallThumbnail(Activity activity, String name, int rotation)
	{
		String tempIdeVamcDbPath	= new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + activity.getApplication().getPackageName() + "/cache/smallthumb") + "/" + name;
		File tempFile				= null;
		tempFile					= new File(tempIdeVamcDbPath);
		if (tempFile.exists() && tempFile.canRead())
			rotateImageAtPath(tempIdeVamcDbPath, rotation);		
	}
	
	public static void rotateIntermediateThumbnail(Activity activity, String name, int rotation)
	{
		String tempIdeVamcDbPath	= new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + activity.getApplication().getPackageName() + "/cache/pager") + "/" + name;
		File tempFile				= null;
		tempFile					= new File(tempIdeVamcDbPath);
		if (tempFile.exists() && tempFile.canRead())
			rotateImageAtPath(tempIdeVamcDbPath, rotation);		
	}
	
	public static void rotateCommomThumbnail(Activity activity, String name, int rotation)
	{
		String tempIdeVamcDbPath	= new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + activity.getApplication().getPackageName() + "/cache/http") + "/" + name;
		File tempFile 				= null;
		tempFile					= new File(tempIdeVamcDbPath);
		if (tempFile.exists() && tempFile.canRead())
			rotateImageAtPath(tempIdeVamcDbPath, rotation);		
	}
	
	/**
	 * Any decode failure, such as a missing file or a drawable that is not a BitmapDrawable, is
	 * swallowed and leaves bitmap null. rotateBitmap then returns null, and the file is left
	 * unchanged.
	 */
	public static void rotateImageAtPath(String fullPath, int rotation)
	{
		Bitmap bitmap 	= null;
		try 
		{
			bitmap 		= ((BitmapDrawable)Drawable.createFromPath(fullPath)).getBitmap();
		} 
		catch(Exception e) {}
		
		Bitmap rotatedBitmap = null;
		rotatedBitmap 	= rotateBitmap(bitmap, rotation);
		if(rotatedBitmap != null)
		{
			// The rotated image replaces the original file in place and is always written as PNG,
			// whatever the file name says.
			saveBitmapToFile(fullPath, rotatedBitmap);
			rotatedBitmap.recycle();
		}
	}
	
	public static void saveBitmapToFile(String nodeDirName, Bitmap bitmap)
	{
		try 
		{
			FileOutputStream out 		= new FileOutputStream(nodeDirName);
	        // PNG is lossless, so the quality value 100 has no effect on the output.
	        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
	        out.close();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public static Bitmap rotateBitmap(Bitmap source, int rotation)
	{
	    if (source == null)
	    {
	        return null;
	    }
	    Matrix matrix			= new Matrix();
	    // Angle in degrees; createBitmap sizes the result to the rotated bounds, so turning a
	    // 200x100 image by 90 gives 100x200.
	    matrix.postRotate(rotation);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}	
	
	public static void renameTinyThumbnail(Activity activity, String oldName, String newName)
	{
		File thumbdir               = null;
		thumbdir        		        = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + activity.getApplication().getPackageName() + "/cache/thumbs");			
		String oldfilePath		    = thumbdir + "/" + oldName;
		File oldFileName			= new File(oldfilePath);
		if (oldFileName.exists() && oldFileName.canRead())
		{
			File newFileName	    = new File(thumbdir + "/" + newName);
			// The file stays in the same folder; renameTo's boolean result is ignored, so a failed
			// rename does nothing and reports nothing.
			oldFileName.renameTo(newFileName);
		}
	}
	
	public static void renameSmallThumbnail(Activity activity, String oldName, String newName)
	{
		File thumbdir               = null;
		thumbdir        		        = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + activity.getApplication().getPackageName() + "/cache/smallthumb");			
		String oldfilePath		    = thumbdir + "/" + oldName;
		File oldFileName			= new File(oldfilePath);
		if (oldFileName.exists() && oldFileName.canRead())
		{
			File newFileName	    = new File(thumbdir + "/" + newName);
			oldFileName.renameTo(newFileName);
		}
	}
	
	/**
	 * Locks on the class, so two calls of this method never overlap; the other helpers take no
	 * lock.
	 */
	public static synchronized void renameIntermediateThumbnail(Activity activity, String oldName, String newName)
	{
		File pagerdir               = null;
		pagerdir        		        = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + activity.getApplication().getPackageName() + "/cache/pager");			
		String oldfilePath		    = pagerdir + "/" + oldName;
		File oldFileName			= new File(oldfilePath);
		if (oldFileName.exists() && oldFileName.canRead())
		{
			File newFileName	    = new File(pagerdir + "/" + newName);
			oldFileName.renameTo(newFileName);
		}
	}
	
	public static void renameCommomThumbnail(Activity activity, String oldName, String newName)
	{
		File dir                    = null;
		dir        					= new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + activity.getApplication().getPackageName() + "/cache/http");			
		String oldfilePath		    = dir + "/" + oldName;
		File oldFileName			= new File(oldfilePath);
		if (oldFileName.exists() && oldFileName.canRead())
		{
			File newFileName	    = new File(dir + "/" + newName);
			oldFileName.renameTo(newFileName);
		}
	}
	
	public static void copyFile(File sourceFile, File destFile) throws IOException 
	{
	    // Creates an empty destination file when it is missing; an existing one is truncated when
	    // the output stream opens.
	    if(!destFile.exists()) 
	    {
	        destFile.createNewFile();
	    }

	    FileChannel source = null;
	    FileChannel destination = null;

	    try 
	    {
	        source = new FileInputStream(sourceFile).getChannel();
	        destination = new FileOutputStream(destFile).getChannel();
	        long count = 0;
	        // transferFrom returns the number of bytes moved, and count adds these up until it
	        // reaches size. For example, with 10 MB where the first call moves 8 MB, the next call
	        // asks for the remaining 2 MB at position 8 MB. An empty source stops after one call.
	        long size = source.size();              
	        
	        while((count += destination.transferFrom(source, count, size-count))<size);
	    }
	    finally 
	    {
	        // The finally block closes both channels even when the transfer throws.
	        if(source != null) 
	        {
	            source.close();
	        }
	        if(destination != null) 
	        {
	            destination.close();
	        }
	    }
	}
	
	public static String getUrlForTinyThumb(Activity activity, String name)			
	{
		String thumbfilePath		= new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + activity.getApplication().getPackageName() + "/cache/thumbs") + "/" + name;
		File thumbfileName			= new File(thumbfilePath);
		// Both branches return the same path, so callers get it whether or not the file exists and
		// must check for the file themselves.
		if (thumbfileName.exists() && thumbfileName.canRead())
		{
			return thumbfilePath;
		}
		return thumbfilePath;
	}
	

}
