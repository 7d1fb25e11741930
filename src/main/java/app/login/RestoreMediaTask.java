/*
 * Queues cloud photos and videos for restore to the device, skipping files that are already
 * present. doInBackground walks the supplied list of file maps in restoreFiles and classifies each
 * entry by MIME type. It checks MediaStore through imageExists or videoExists, then checks the
 * download database through recordFile, and queues only the files found in neither via
 * AppUtils.insertDownloadRecord. The static restoreInProgress flag is true while the walk runs. A
 * toast with the count of files already on the device is posted through the Handler made in
 * onPreExecute. onPostExecute hands the result string to the UrlListener.
 */
package app.login;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.Toast;

import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.db.DownloadDao;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.UrlListener;

public class RestoreMediaTask extends BackgroundTask<String, Void, String>{
	UrlListener  listener;
    private String result;
    private Handler handler;
    // flag which is used to check if restore is in progress or not
    public static boolean restoreInProgress = false;
    private ArrayList<String> pendingFiles=null;
    /**
     * Created lazily on the first recordFile call and reused for the rest of the walk.
     */
    DownloadDao fileStore=null;
    Context context = null;
    private List<HashMap<String, String>> fileList;
    
    /**
     * Each map needs the keys read in restoreFiles: device_name, filepath, parentpath, filename,
     * version, lmd, size, device_id and chk.
     */
    public	RestoreMediaTask(Context context , UrlListener listener, List<HashMap<String, String>> fileList){
		this.listener=listener;
		this.context = context;
		this.fileList = fileList;
	}
    
	/**
	 * Returns true only when DownloadDao reports the path, version and device as already recorded;
	 * any exception counts as not recorded, so the file is queued.
	 */
	private boolean recordFile(Context context, String filePath, String version, String total, String deviceId)
	{
		boolean recordStatus=false;
		if(fileStore == null)
			fileStore=new DownloadDao(context);
		try
		{
			recordStatus=fileStore.existsShared(filePath,version, deviceId);
		}
		catch(Exception exp)
		{
		}
		return recordStatus;
	}

	/**
	 * A failure to insert is swallowed, so that file is simply left unqueued and the walk
	 * continues.
	 */
	private void queueRestore(String downloadDir, ArrayList<String> fileInfo)
	{
		try
		{
			AppUtils.insertDownloadRecord(fileInfo, context, downloadDir);
		}
		catch(Exception exp)
		{

		}

	}
	
	
	private String restoreFiles(){
		
		String fileName, parentPath, version, filePath, downloadDir, restoreTime, deviceName, size, deviceId, checkSum;
		int count=0;
		boolean fileExists=false;
		ArrayList<String> fileInfo = null;
		
		for(HashMap<String, String> map: fileList){
			deviceName = map.get("device_name");
			filePath = map.get("filepath");
			parentPath =  map.get("parentpath");
			fileName =  map.get("filename");
			// The local directory is built before the device prefix is added below, so it never
			// contains the device name, while the server paths do.
			downloadDir = AppUtils.getDownloadRootPath(context)+parentPath;
			version = map.get("version");
			restoreTime = map.get("lmd");
			size = map.get("size");
			deviceId = map.get("device_id");
			checkSum = map.get("chk");
			
			// Prefix the paths with the device name
			if((AppUtils.getMultiDeviceSetting(context)).equalsIgnoreCase("yes"))
			{
				// With multi-device on, an empty name is resolved from the device id; either way
				// both paths get a prefix, for example "Phone" with "/DCIM/a.jpg" gives
				// "/Phone/DCIM/a.jpg".
				if(deviceName.isEmpty()){
					deviceName = AppUtils.getDeviceName(deviceId, DeviceList.getDeviceList(context));
					filePath =  "/"+deviceName+filePath;
					parentPath =  "/"+deviceName+parentPath;
				}else{
					filePath =  "/"+deviceName+filePath;
					parentPath =  "/"+deviceName+parentPath;
				}
			}
			// Files that are neither image nor video are skipped: they are not counted and not
			// queued.
			String fileType = AppUtils.getMimeType(fileName);
			if (fileType.contains("image"))
			{
				// The chk value is passed as the third detail, which imageExists compares against
				// SIZE as a second accepted value.
				fileExists = imageExists(fileName, size, checkSum);
				if(fileExists)
					count++;
				else
				{
					// Positions are fixed: 0 name, 1 parent path, 2 version, 3 "new", 4 full path,
					// 5 media kind, 6 "0", 7 name again, 8 lmd, 9 device id; insertDownloadRecord
					// reads them by index.
					fileInfo = new ArrayList<String>();
					
					fileInfo.add(0,fileName);
					fileInfo.add(1,parentPath);
					fileInfo.add(2,version);
					fileInfo.add(3,"new");
					fileInfo.add(4,filePath);
					fileInfo.add(5,"image");
					fileInfo.add(6,"0");
					fileInfo.add(7,fileName);
					fileInfo.add(8,restoreTime);
					fileInfo.add(9,deviceId);
					// Second check against the download database, so a file already recorded with
					// this path, version and device is not queued twice.
					fileExists = recordFile(context, filePath, version, "0", deviceId);
					if(!fileExists)
						queueRestore(downloadDir, fileInfo);
				}
			}
			else if (fileType.contains("video"))
			{
				fileExists = videoExists(fileName, size);
				if(fileExists)
					count++;
				else
				{
					fileInfo = new ArrayList<String>();
					
					fileInfo.add(0,fileName);
					fileInfo.add(1,parentPath);
					fileInfo.add(2,version);
					fileInfo.add(3,"new");
					fileInfo.add(4,filePath);
					fileInfo.add(5,"video");
					fileInfo.add(6,"0");
					fileInfo.add(7,fileName);
					fileInfo.add(8,restoreTime);
					fileInfo.add(9,deviceId);
					fileExists = recordFile(context, filePath, version, "0", deviceId);
					if(!fileExists)
						queueRestore(downloadDir, fileInfo);
				}
			}
			
			
		}
		
		// Only media found on the device is counted; for example, three matches give "3 " followed
		// by the localized text.
		if(count > 0)
		{
			final String message = count + " "+context.getResources().getString(R.string.FILES_ALREADY_RESTRORED);
			
			// restoreFiles runs in the background, so the toast is posted to the Handler;
			// onPreExecute must have created it first.
			handler.post(new Runnable() {
                @Override
                public void run() {

                	Toast.makeText(context, message,Toast.LENGTH_LONG).show();
                }
            });
        }
		
		return "SUCCESS";
	}

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A no-argument Handler binds to the looper of the thread that runs onPreExecute.
        handler=new Handler();
    }

    @Override
    protected String doInBackground(String... params) {

        // If cancelled before starting, nothing is queued and the listener later receives null.
        if(isCancelled())
        {
            if(pendingFiles != null)
                pendingFiles.clear();
            return null;
        }
        // The finally block clears the flag even when restoreFiles throws.
        restoreInProgress=true;
        try
        {
            result = restoreFiles();
        }
        finally
        {
            restoreInProgress=false;
        }
        return result;
    }



    /**
     * Expects the name, a size and an optional second size. The LIKE pattern "%/name" matches on
     * the last path segment, so "a.jpg" with size "2048" selects rows whose DATA ends in "/a.jpg"
     * and whose SIZE is 2048. A non-numeric size throws NumberFormatException, which is caught,
     * and the method returns false.
     */
    public boolean imageExists(String... fileDetails) {
		Cursor image_cursor = null;
		boolean response = false;
		try{
			String[] proj = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
			Uri image_base_uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			String selection = "";
			// The third value is only used when present, non-empty and not "NA"; otherwise only
			// the first size is matched.
			if(fileDetails.length == 3 && !fileDetails[2].equals("") &&  !fileDetails[2].equalsIgnoreCase("NA")){
				// sqlEscapeString quotes the path pattern, and the sizes are parsed as long, so
				// only numbers are concatenated into the selection.
				selection  = MediaStore.Images.Media.DATA + " LIKE " + DatabaseUtils.sqlEscapeString("%/"+fileDetails[0])+" AND ("+ MediaStore.Images.Media.SIZE+ " = "+(Long.parseLong(fileDetails[1])) + " OR "+ MediaStore.Images.Media.SIZE+ " = "+(Long.parseLong(fileDetails[2]))+")";
			}else{
				selection  = MediaStore.Images.Media.DATA + " LIKE " + DatabaseUtils.sqlEscapeString("%/"+fileDetails[0])+" AND "+ MediaStore.Images.Media.SIZE+ " = "+(Long.parseLong(fileDetails[1]));
			}

			image_cursor = context.getContentResolver().query(image_base_uri, proj, selection, null, null);
			
			// A single matching row is enough; a null cursor counts as no match.
			if(image_cursor !=null){
				if(image_cursor.getCount() > 0 ){
					response = true;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if(image_cursor != null && !image_cursor.isClosed()){
				image_cursor.close();
			}
		}
	    return response;
	}

	/**
	 * The same lookup as imageExists, against the video table with a single size and no alternate
	 * value.
	 */
	public boolean videoExists(String fileName, String size) {
		Cursor video_cursor = null;
		boolean response = false;
		try{
			String[] proj = { MediaStore.Video.Media._ID,MediaStore.Video.Media.DATA };
			Uri video_base_uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			String selection  = MediaStore.Video.Media.DATA + " LIKE " + DatabaseUtils.sqlEscapeString("%/"+fileName)+" AND "+ MediaStore.Video.Media.SIZE+ " = "+(Long.parseLong(size));
			video_cursor = context.getContentResolver().query(video_base_uri, proj, selection, null, null);

			if(video_cursor !=null){
				if(video_cursor.getCount() > 0 ){
					response = true;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if(video_cursor != null && !video_cursor.isClosed()){
				video_cursor.close();
			}
		}
		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The listener is optional; without one the result is dropped.
		if(listener!=null)
			listener.onUrlReceived(result);
	}

}
