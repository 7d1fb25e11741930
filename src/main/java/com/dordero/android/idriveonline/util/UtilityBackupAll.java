/*
 * Collects the device files and media that a backup run uploads, and keeps the shared state such a
 * run needs. The recursive walkers (getAllDocuments/browseDirectory and getAllFiles/loadNewList)
 * gather non-media file paths from primary and secondary storage. The MediaStore helpers return
 * cursors, counts or path-to-id maps for photos, videos and music. Upload-queue rows are inserted
 * or deleted through UploadInfoDB and the content provider. getMd51 and getMd5_NEW fetch server
 * MD5 lists over HTTPS into the static md5CheckALL map, which isFileExists later searches, and the
 * checksum helpers hash local files. getAllDocuments and setPreferenceForStorage store the storage
 * root paths that the getTrimedPath* methods read back to turn local paths into display paths.
 */
package com.dordero.android.idriveonline.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import de.jockels.open.Environment2;
import de.jockels.open.NoSecondaryStorageException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * Extends AppCompatActivity, but almost every member is static and shares state through static
 * fields. Only getMd51 uses an instance, and it reads ForphotoUploadContext, which must be set
 * before that call.
 */
public class UtilityBackupAll extends AppCompatActivity {
	public static HashSet<String> set = new HashSet<>();
	/**
	 * Evaluated once when the class loads, so it keeps the primary storage root reported at that
	 * moment.
	 */
	public static File path = new File(Environment.getExternalStorageDirectory() + "");
	public static File extPath = null;
	/**
	 * itemPath and isToCheckPath pass state from getAllFiles into loadNewList. getAllFiles sets
	 * both just before each recursive call, and loadNewList clears the flag the first time it uses
	 * itemPath.
	 */
	static File itemPath;
	static boolean isToCheckPath = false;
	/**
	 * Counts every file name accepted by the getAllFiles and loadNewList filters, including files
	 * under /Android/data that are not added to allFilePaths. getAllFiles resets it to 0 whenever
	 * a directory's file listing is empty.
	 */
	static int filecount = 0;
	public static boolean islogout = false;
	/**
	 * Each key has a set, get and clear method below. Clearing stores the empty string rather than
	 * null.
	 */
	public static String hashKeyContact = "", hashKeyCalendar = "", hashKeySms = "", hashKeyCalllogs = "";
	public static String totalPhotosUploaded = "", totalVideosUploaded = "", totalMusicUploaded = "", ScheduleOtherFileStatus = "";
	public static String countPhoto = "", countVideo = "", countApps = "", countOthers = "", countMusic = "";
	/**
	 * getOtherfiles returns this list itself, not a copy, so anything a caller adds or removes is
	 * seen by every other caller until clearOtherfilesList empties it.
	 */
	public static ArrayList<String> otherfilesupload = new ArrayList<String>();
	public static ArrayList<String> otherfilesfromaccesrestore = new ArrayList<String>();

	/**
	 * getMd51 reads preferences, resources and the SSL context through this field, so it must be
	 * non-null before that method runs.
	 */
	public Context ForphotoUploadContext;
	/**
	 * Maps an MD5 value to the first local path seen with it. AddItemToLocalMd5 never overwrites
	 * an existing key, and setLocalMd5 replaces the whole map reference.
	 */
	public static HashMap<String, String> localmd5 = new HashMap<String, String>();
	/**
	 * Maps a path or file name, depending on which server call filled it, to its MD5. getMd51
	 * replaces it with a new map, getMd5_NEW only adds to it, and isFileExists searches its
	 * values.
	 */
	public static HashMap<String, String> md5CheckALL = new HashMap<String, String>();
	public static HashMap<String, String> md5CheckSelective = new HashMap<String, String>();
	/**
	 * Created lazily on first use and only appended to in this class, so paths from successive
	 * getAllFiles scans accumulate in the same list.
	 */
	static ArrayList<String> allFilePaths = null;

	/**
	 * Walks the internal root and then the external root, appending every accepted file path to
	 * categroy. On the way it records both roots in preferences as "internalpath" and "external",
	 * which the getTrimedPath* methods read. For example, a device with no secondary card stores
	 * the primary root and an empty "external".
	 */
	public static void getAllDocuments(Context context, List<String> categroy) //android documents from all supported folders

	{
		File[] dirs = getStorageRootDirs(context);
		File dir = null;
		String internal_path = "";
		File dir2 = null;
		String external_path = "";
		SharedPreferences sharedPreferences = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// getStorageRootDirs returns one element when no secondary storage is found and two when
		// it is, so the length decides which preference values get stored.
		if (dirs.length == 2) {
			dir = dirs[0];
			internal_path = dir.getPath();
			dir2 = dirs[1];
			external_path = dir2.getPath();
			editor.putString("internalpath", internal_path);
			editor.putString("external", external_path);
		} else if (dirs.length == 1) {
			dir = dirs[0];
			internal_path = dir.getPath();
			editor.putString("internalpath", internal_path);
			editor.putString("external", "");
		} else {
			editor.putString("internalpath", "");
			editor.putString("external", "");
		}
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so later readers in this process already see the new roots.
		editor.apply();
		// The internal root is walked first, so its paths come before the external ones in
		// categroy.
		if (dir != null)
			browseDirectory(dir, categroy);
		if (dir2 != null)
			browseDirectory(dir2, categroy);
	}

	// Returns the internal storage root and, if present, the external storage root
	public static File[] getStorageRootDirs(Context context) {
		File ext = Environment.getExternalStorageDirectory();
		File otherStorage = getExternalStorageFile(context);
		// A single-element array is returned when either lookup yields null, and getAllDocuments
		// then treats element 0 as the internal root.
		if (ext == null || otherStorage == null) {
			return new File[]{ext};
		} else {
			return new File[]{ext, otherStorage};
		}
	}

	/**
	 * Depth-first walk that appends the accepted files of dir, sorted case-insensitively, before
	 * descending into its subdirectories, which are also taken in case-insensitive order. For
	 * example, a folder holding "b.txt", "A.pdf" and a folder "docs" yields A.pdf, then b.txt,
	 * then everything inside docs. Paths are joined as dir path + separator + name.
	 */
	public static void browseDirectory(File dir, List<String> mList) {
		// Despite its name, this filter accepts only subdirectories. It skips anything whose path
		// contains "/Android/data" or "com.dordero".
		FilenameFilter imageFilter = new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				File file = new File(dir, name);
				if (file.getPath().contains("/Android/data")) {
					return false;
				}

				if (file.getPath().contains("com.dordero")) {
					return false;
				}

				return file.isDirectory();

			}
		};

		// accepts readable, non-empty files that are not image, video or audio (MOV files are accepted)
		FilenameFilter mediaFilter = new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				File file = new File(dir, name);
				String type = Utility.getMimeTypeFromExtension(name);
				// With no dot in the name, lastIndexOf returns -1, so the whole name becomes ext.
				// A name like "clip.mov" gives "mov", which the case-insensitive test below lets
				// through even if its MIME type is video.
				String ext = name.substring(name.lastIndexOf(".") + 1);
				boolean isMedia = (!ext.equalsIgnoreCase("MOV") && (type.contains("image") ||
						type.contains("video") ||
						type.contains("audio")));
				// Unreadable, missing and zero-length files are rejected along with image, video
				// and audio types.
				boolean check = !isMedia && file.exists() && file.canRead() && file.length() > 0;
				check = (file.isFile() && check);
				return check;
			}
		};

		// File.list returns null when dir is not a directory or cannot be read, so both uses below
		// check for null first.
		String[] files = dir.list(mediaFilter);

		if (files != null && files.length > 1) {
			Arrays.sort(files, String.CASE_INSENSITIVE_ORDER);
		}
		if (files != null && files.length > 0) {
			for (int fileIndex = 0; fileIndex < files.length; fileIndex++) {
				String file = files[fileIndex];
				mList.add(dir.getPath() + File.separator + file);
			}
		}
		// The directory filter is a separate listing, so one entry can never be both added as a
		// file and walked as a directory.
		String directories[] = dir.list(imageFilter);
		if (directories != null && directories.length > 1) {
			Arrays.sort(directories, String.CASE_INSENSITIVE_ORDER);
		}

		if (directories != null && directories.length > 0) {
			for (final String dire : directories) {
				File file = new File(dir, dire);
				browseDirectory(file, mList);
			}
		}

	}

	// To get External Storage Directory
	public static File getExternalStorageFile(Context context) {
		// Returns the secondary storage root, or null when none is found, mounted, or distinct
		// from the primary root.
		File ext = Environment.getExternalStorageDirectory();//internal External Storage
		File sdcardExternal = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			List<String> sdCardPath = UtilityBackupAll.getSdCardPaths(context, false);
			// getSdCardPaths returns either null or a non-empty list, so get(0) runs only when at
			// least one secondary entry exists.
			String path = sdCardPath == null ? null : sdCardPath.get(0);

			// Only the part before the first colon is kept, so "/storage/sdcard1:/storage/usb"
			// becomes "/storage/sdcard1".
			if (path != null && path.contains(":"))
				path = path.substring(0, path.indexOf(":"));

			// The candidate must exist on disk and differ from the primary root, otherwise the
			// primary storage would be scanned twice.
			if (path != null && (new File(path)).exists() && !path.equals(ext.getAbsolutePath())) {
				sdcardExternal = new File(path);
			}

		} else {
			Environment2.updateDevices();
			String filePathS = "";
			try {
				filePathS = Environment2.getSecondaryExternalStorageDirectory().getName(); //applicable only for external sd cards
			} catch (NoSecondaryStorageException e) {
				e.printStackTrace();
			}
			if (!filePathS.equals("")) {
				try {
					if (Environment2.isSecondaryExternalStorageAvailable()) {
						sdcardExternal = Environment2.getSecondaryExternalStorageDirectory();
					}
				} catch (NoSecondaryStorageException e) {
					e.printStackTrace();
				}
			}
		}

		return sdcardExternal;
	}

	// fetch external Storage Path
	public static List<String> getSdCardPaths(Context context, boolean includePrimaryExternalStorage) {
		// ContextCompat returns one cache directory per storage volume with the primary volume at
		// index 0. Entries of unavailable volumes can be null, which the loop below skips.
		final File[] externalCacheDirs = ContextCompat.getExternalCacheDirs(context);
		if (externalCacheDirs == null || externalCacheDirs.length == 0)
			return null;
		// With a single volume the method returns null when it is missing or unmounted, or when
		// the caller excludes the primary and the primary is emulated.
		if (externalCacheDirs.length == 1) {
			if (externalCacheDirs[0] == null)
				return null;
			String storageState = EnvironmentCompat.getStorageState(externalCacheDirs[0]);
			if (!Environment.MEDIA_MOUNTED.equals(storageState))
				return null;
			if (!includePrimaryExternalStorage && Environment.isExternalStorageEmulated())
				return null;
		}
		List<String> result = new ArrayList<>();
		// Index 0 is added either on request or when it is the only volume. In the second case the
		// checks above have already ensured it is mounted and not excluded.
		if (includePrimaryExternalStorage || externalCacheDirs.length == 1)
			result.add(getRootOfInnerSdCardFolder(externalCacheDirs[0]));
		// Secondary volumes start at index 1 and are added only when their storage state is
		// MEDIA_MOUNTED.
		for (int i = 1; i < externalCacheDirs.length; ++i) {
			File file = externalCacheDirs[i];
			if (file == null)
				continue;
			String storageState = EnvironmentCompat.getStorageState(file);
			if (Environment.MEDIA_MOUNTED.equals(storageState))
				result.add(getRootOfInnerSdCardFolder(externalCacheDirs[i]));
		}
		// An empty result is turned into null, so callers never receive an empty list.
		if (result.isEmpty())
			return null;
		return result;
	}

	/**
	 * Given any file/folder inside an sd card, this will return the path of the sd card
	 */
	private static String getRootOfInnerSdCardFolder(File file) {
		// Climbs from the cache directory toward the root while each parent reports the same total
		// space, and returns the last directory before the total changes. A cache folder inside a
		// card's Android/data tree therefore resolves to the card's mount directory, because that
		// is where the volume size stops matching.
		if (file == null)
			return null;
		final long totalSpace = file.getTotalSpace();
		while (true) {
			final File parentFile = file.getParentFile();
			if (parentFile == null || parentFile.getTotalSpace() != totalSpace)
				return file.getAbsolutePath();
			file = parentFile;
		}
	}

	//	Getting new list for all cases.
	public static ArrayList<String> getAllFiles(File dir, final Context context) {
		// Gathers non-media file paths under dir, or dir itself when it is a plain file, into the
		// shared allFilePaths list. It then adds files from secondary storage through
		// uploadSDcardFiles_Kitkat or Environment2 and returns the same list object.
		if (allFilePaths == null) {
			allFilePaths = new ArrayList<String>();
		}
		String directories[] = null;
		if (dir.exists() && dir.isDirectory()) {
			FilenameFilter imageFilter = new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					File file = new File(dir, name);
					// Unlike browseDirectory, this walk skips dot-prefixed folders but does not
					// skip /Android/data or app folders when descending.
					return (file.isDirectory() && !file.getName().startsWith("."));
				}
			};
			FilenameFilter mediaFilter = new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					File file = new File(dir, name);
					String type = Utility.getMimeTypeFromExtension(name);

					// When no MIME type is known for the extension,
					// Utility.isDocumentWithExtension supplies the type string used in the checks
					// below.
					if (type.equalsIgnoreCase("")) {
						// File.list gives bare names, so p is normally 0 and fileName equals name.
						int p = name.lastIndexOf("/") + 1;
						String fileName = name.substring(p);
						type = Utility.isDocumentWithExtension(fileName);
					}
					// Types are rejected by substring, so anything containing "image", "video",
					// "audio", "director" or "package" is excluded.
					boolean check = (!type.contains("image") && !type.contains("video") &&
							!type.contains("audio") && !type.contains("director") &&
							!type.contains("package"));
					return (file.isFile() && check);
				}
			};
			directories = dir.list(imageFilter);
			String[] photos = dir.list(mediaFilter);
			if (photos != null)
				if (photos.length == 0)
					filecount = 0;
			if (photos != null && photos.length > 0) {
				for (int imgIndex = 0; imgIndex < photos.length; imgIndex++) {
					final String file = photos[imgIndex];
					File s = new File((dir + "/" + file));
					// Files under /Android/data are left out of the list but still counted in
					// filecount.
					if (!s.getAbsolutePath().contains("/Android/data"))
						allFilePaths.add(s.getAbsolutePath());
					filecount++;
				}
			}
		} else {
			// The plain-file branch adds dir itself, so getAllFiles also accepts a single file
			// path.
			if (dir.exists()) {
				dir.isHidden();
				if (!dir.getAbsolutePath().contains("/Android/data"))
					allFilePaths.add(dir.getAbsolutePath());
				filecount++;
			}
		}
		if (directories != null) {
			for (int i = 0; i < directories.length; i++) {
				final String file1 = directories[i];
				// Setting the flag makes loadNewList build its first child path from itemPath,
				// which here equals the directory just passed in.
				isToCheckPath = true;
				itemPath = new File((dir + "/" + file1));


				if (itemPath.isDirectory()) {
					loadNewList(itemPath, context);

				}
			}
		}


		// API 19 and above read the SECONDARY_STORAGE variable. Older releases build the card path
		// from the primary root's parent plus the secondary name, so a primary root of
		// "/mnt/sdcard" and a card named "extSdCard" give "/mnt/extSdCard".
		if (Build.VERSION.SDK_INT >= 19)
		{
			uploadSDcardFiles_Kitkat(context);
		} else  // applicable only for external sd cards
		{
			String filePathS = "";
			try {
				filePathS = Environment2.getSecondaryExternalStorageDirectory().getName();
			} catch (NoSecondaryStorageException e) {
				e.printStackTrace();
			}
			File extPath = null;
			if (!filePathS.equals("")) {
				extPath = getExternalSDCardDirectory();
			}
			if (extPath != null) {
				String externalsd = extPath.getPath() + File.separator + filePathS;
				File dire = new File(externalsd);
				// Only extPath is tested here; loadNewList checks dire itself and adds nothing
				// when dire is not a directory.
				if (extPath.isDirectory())
					loadNewList(dire, context);
			}
		}
		// The static list is returned directly, so the caller shares it with later scans.
		return allFilePaths;
	}

	/**
	 * Adds files from the first SECONDARY_STORAGE entry to allFilePaths by passing that root to
	 * loadNewList. It does not upload anything itself.
	 */
	public static void uploadSDcardFiles_Kitkat(Context context) {
		String filePathS = "";

		filePathS = System.getenv("SECONDARY_STORAGE");

		if (filePathS != null && filePathS.contains(":"))
			filePathS = filePathS.substring(0, filePathS.indexOf(":"));

		if (filePathS != null && (new File(filePathS)).exists()) {
			File file = new File(filePathS);
			FilenameFilter imageFilter = new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					File file = new File(dir, name);
					return (file.isDirectory() && !file.getName().startsWith("."));
				}
			};
			FilenameFilter mediaFilter = new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					File file = new File(dir, name);
					return (file.isFile());
				}
			};
			String directories[] = file.list(imageFilter);
			String photos[] = file.list(mediaFilter);
			// The two listings are used only to test that the root can be listed, since File.list
			// returns null for a path that is not a readable directory.
			if (directories != null || photos != null) {
				loadNewList(new File(filePathS), context);
			}
		}
	}

	public static File getExternalSDCardDirectory() {
		File ext = Environment.getExternalStorageDirectory();
		return (ext.getParentFile());
	}

	/**
	 * Recursive companion of getAllFiles. It appends the accepted files of dir to allFilePaths,
	 * excluding /Android/data paths, and then walks the non-hidden subdirectories. It uses the
	 * same type filter as getAllFiles and creates allFilePaths if it does not exist yet.
	 */
	public static void loadNewList(File dir, final Context context) {
		String directories[] = null;
		String photos[];

		if (dir.isDirectory()) {
			if (dir.exists()) {
				FilenameFilter imageFilter = new FilenameFilter() {

					@Override
					public boolean accept(File dir, String name) {
						File file = new File(dir, name);
						return (file.isDirectory() && !file.getName().startsWith("."));
					}
				};
				FilenameFilter mediaFilter = new FilenameFilter() {

					@Override
					public boolean accept(File dir, String name) {
						File file = new File(dir, name);
						String type = Utility.getMimeTypeFromExtension(name);

						if (type.equalsIgnoreCase("")) {
							int p = name.lastIndexOf("/") + 1;
							String fileName = name.substring(p);
							type = Utility.isDocumentWithExtension(fileName);
						}
						boolean check = (!type.contains("image") &&
								!type.contains("video") &&
								!type.contains("audio")
								&& !type.contains("director") &&
								!type.contains("package"));
						return (file.isFile() && check);
					}
				};
				directories = dir.list(imageFilter);

				photos = dir.list(mediaFilter);
				if (photos != null) {
					if (photos.length == 0)
						filecount = filecount + 0;
					if (photos.length > 0) {
						for (String file : photos) {
							File s = new File(dir + File.separator + file);
							// Each name is checked with exists() again before being added, but
							// filecount is incremented either way.
							if (s.exists()) {
								if (allFilePaths == null) {
									allFilePaths = new ArrayList<String>();
								}
								if (!s.getAbsolutePath().contains("/Android/data"))
									allFilePaths.add(s.getAbsolutePath());
							}
							filecount++;
						}
					}
				}
			}
			if (directories != null) {
				for (String file : directories) {
					File itemPath;
					// The static flag is cleared on first use, so after a getAllFiles call only
					// one child directory is built from the static itemPath. Every later child and
					// deeper level is built from dir.
					if (isToCheckPath) {
						itemPath = new File((UtilityBackupAll.itemPath + "/" + file));
						isToCheckPath = false;
					} else
						itemPath = new File((dir + "/" + file));
					if (itemPath.isDirectory()) {
						loadNewList(itemPath, context);
					} else
						itemPath = new File((UtilityBackupAll.itemPath + "/" + file));
				}
			}
		}
	}

	/**
	 * Returns a cursor over all external images, newest DATE_TAKEN first, or null if the query
	 * fails. The caller owns the cursor and must close it.
	 */
	public static Cursor getCursorForPhotos(Context context) {
		Cursor cur = null;
		try {
			String[] projection = new String[]{
					MediaStore.Images.Media._ID,
					MediaStore.Images.Media.BUCKET_ID,
					MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Images.Media.DATE_TAKEN,
					MediaStore.Images.Media.DATE_MODIFIED,
					MediaStore.Images.Media.LATITUDE,
					MediaStore.Images.Media.SIZE,
					MediaStore.Images.Media.LONGITUDE,
			};

			String selection = "";
			// Formatting with "%s" just yields the plain DATE_TAKEN + " DESC" sort clause.
			String order = String.format("%s", MediaStore.Images.Media.DATE_TAKEN + " DESC");//column you want to sort
			Uri store = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			cur = context.getContentResolver().query(store, projection,
					selection, null, order);

		} catch (IllegalStateException ex) {
			AppLogger.log(context, "IllegalStateException in UtilityBackupAll -> getCursorForPhotos() : " + Utility.getStackTrace(ex));

		} catch (Exception ex) {
			AppLogger.log(context, "Exception in UtilityBackupAll -> getCursorForPhotos() : " + Utility.getStackTrace(ex));
		}
		return cur;
	}

	/**
	 * Video version of getCursorForPhotos. It sorts by DATE_TAKEN descending, returns null on
	 * failure and leaves closing to the caller.
	 */
	public static Cursor getCursorForVideos(Context context) {
		Cursor cur = null;
		try {
			String[] projection = new String[]{
					MediaStore.Video.Media._ID,
					MediaStore.Video.Media.BUCKET_ID,
					MediaStore.Video.Media.DATA,
					MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Video.Media.DATE_TAKEN,
					MediaStore.Images.Media.LATITUDE,
					MediaStore.Images.Media.LONGITUDE,
					MediaStore.Images.Media.SIZE,
			};

			String selection = "";


			String order = String.format("%s", MediaStore.Video.Media.DATE_TAKEN + " DESC");//column you want to sort
			Uri store = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			cur = context.getContentResolver().query(store, projection,
					selection, null, order);
		} catch (IllegalStateException ex) {
			AppLogger.log(context, "IllegalStateException in UtilityBackupAll -> getCursorForVideos() : " + Utility.getStackTrace(ex));

		} catch (Exception ex) {
			AppLogger.log(context, "Exception in UtilityBackupAll -> getCursorForVideos() : " + Utility.getStackTrace(ex));
		}
		return cur;
	}

	/**
	 * Returns the number of image rows, or 0 when the query returns null, has no rows or throws.
	 * The cursor is always closed in finally.
	 */
	public static int getCursorForPhotosCount(Context context) {
		int cur = 0;
		Cursor cursor = null;
		try {
			// Which columns from the query we're interested in
			String[] projection = new String[]{
					MediaStore.Images.Media._ID
			};

			Uri store = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			cursor = context.getContentResolver().query(store, projection, null, null, null);

			if (cursor != null && cursor.getCount() > 0) {
				cur = cursor.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return cur;
	}

	public static int getCursorForVideosCount(Context context) {
		int cur = 0;
		Cursor cursor = null;
		try {
			// Which columns from the query we're interested in
			String[] projection = new String[]{
					MediaStore.Video.Media._ID
			};

			Uri store = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			cursor = context.getContentResolver().query(store, projection, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cur = cursor.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return cur;
	}

	/**
	 * Builds a map from each image's DATA path to its _ID. Hashtable rejects null keys and values,
	 * so a row with a null path makes put throw. The empty catch then ends the loop and the rows
	 * read so far are returned.
	 */
	public static Hashtable<String, String> getCursorForPhotos_id(Context context) {
		Hashtable<String, String> photoList = new Hashtable<String, String>();
		Hashtable<String, String> albumSet = new Hashtable<String, String>();
		Cursor cursor = null;
		try {
			// Which columns from the query we're interested in
			String[] projection = new String[]{
					MediaStore.Images.Media._ID,
					MediaStore.Images.Media.BUCKET_ID,
					MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Images.Media.DATE_TAKEN
			};

			Uri store = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			cursor = context.getContentResolver().query(store, projection, "", null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					String filepath = cursor.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
					String filepath_id = cursor.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
					// The result is discarded, so this call only confirms the column exists; a
					// missing column throws and ends the loop early.
					cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
					photoList.put(filepath, filepath_id);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return photoList;
	}

	/**
	 * Video counterpart of getCursorForPhotos_id: DATA path maps to _ID, exceptions are swallowed,
	 * and a partial map is returned on failure.
	 */
	public static Hashtable<String, String> getCursorForVideos_id(Context context) {
		Hashtable<String, String> photoList = new Hashtable<String, String>();
		Cursor cursor = null;
		try {
			// Which columns from the query we're interested in
			String[] projection = new String[]{
					MediaStore.Video.Media._ID,
					MediaStore.Video.Media.BUCKET_ID,
					MediaStore.Video.Media.DATA,
					MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Video.Media.DATE_TAKEN
			};
			Uri store = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			cursor = context.getContentResolver().query(store, projection, "", null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					String filepath = cursor.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
					String filepath_id = cursor.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
					cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN);
					photoList.put(filepath, filepath_id);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return photoList;
	}

	/**
	 * Counts audio rows the same way the photo and video counters do, with 0 on null, empty or
	 * failed queries.
	 */
	public static int getMusicFilesCount(Context context) {
		String[] projection = new String[]{
				MediaStore.Audio.Media._ID
		};
		Uri store = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = null;
		int cur = 0;
		try {
			cursor = context.getContentResolver().query(store, projection, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cur = cursor.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return cur;
	}

	/**
	 * Selects audio rows whose DATA path begins with folderPath. sqlEscapeString quotes the
	 * pattern and doubles any single quotes in it, and the appended "%" makes LIKE match the
	 * prefix. No exception is caught here, and the caller must close the cursor.
	 */
	public static Cursor getCursorMusic_ForFolderpaths(Context context, String folderPath) {
		System.gc();
		String select = MediaStore.Audio.Media.DATA + " LIKE " + DatabaseUtils.sqlEscapeString(folderPath + "%");
		String[] projection = new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.SIZE};
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		return context.getContentResolver().query(uri, projection, select, null, "");
	}

	/**
	 * Returns an unsorted cursor over all external audio with album columns, or null on failure.
	 * System.gc() is only a hint to the runtime.
	 */
	public static Cursor getCursorForMusic(Context context) {
		Cursor cursor = null;
		System.gc();
		try {
			String[] projection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.SIZE,
					MediaStore.Audio.Media.ALBUM,
					MediaStore.Audio.Media.ALBUM_ID,
					MediaStore.Audio.Media.ALBUM_KEY,
			};
			Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			cursor = context.getContentResolver().query(uri, projection, "", null, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	/**
	 * param must hold at least 13 strings in column order: name, source path, destination,
	 * orientation, size, status, date/time, backup-all flag, MIME, MD5, user name, auto-upload
	 * flag and location. These puts run outside any try, so a short list or a null entry throws to
	 * the caller; only a failed database insert is logged.
	 */
	public static void insertDataToUploadTable(ArrayList<String> param, Context context) {
		ContentValues values = new ContentValues();
		values.put("uploadfilename",
				param.get(0).toString());
		values.put("uploadfilepath",
				param.get(1).toString());
		values.put("uploaddestpath",
				param.get(2).toString());
		values.put("uploadfileornt",
				param.get(3).toString());
		values.put("uploadfilesize",
				param.get(4).toString());
		values.put("uploadstatus",
				param.get(5).toString());
		values.put("uploaddatetime",
				param.get(6).toString());
		values.put("isbackupall",
				param.get(7).toString());
		values.put("uploadfilemime",
				param.get(8).toString());
		values.put("uploadfilemd5",
				param.get(9).toString());
		values.put("uploadusername",
				param.get(10).toString());
		values.put("uploadautoupload",
				param.get(11).toString());
		values.put("uploadlocation",
				param.get(12).toString());


		//creating entry for IS_PHOTO column
		String mimetype = "";
		String fileNameExt = param.get(0).toString(); //filename with extension
		mimetype = Utility.getMimeTypeFromExtension(fileNameExt);
		// isphoto is derived from the extension of param[0], not from the supplied MIME column, so
		// "a.jpg" gets "1" even if index 8 says otherwise.
		if (mimetype.indexOf("image") != -1) {
			values.put("isphoto", "1");
		} else {
			values.put("isphoto", "0");
		}

		UploadInfoDB db = new UploadInfoDB(context);
		try {
			db.insertUploadInfo(values);
		} catch (Exception e) {
			AppLogger.log(context, "Exception in UtilityBackupAll -> insertDataToUploadTable() : " + Utility.getStackTrace(e));
		}
	}

	/**
	 * Same column mapping as insertDataToUploadTable, but everything is caught and printed, so a
	 * short list never reaches the caller. Entries are stored without toString(), so a null entry
	 * becomes a null column value instead of an exception.
	 */
	public static void insertDataToUploadTable_loader(ArrayList<String> param, Context context) {
		try {
			ContentValues values = new ContentValues();
			values.put("uploadfilename",
					param.get(0));
			values.put("uploadfilepath",
					param.get(1));
			values.put("uploaddestpath",
					param.get(2));
			values.put("uploadfileornt",
					param.get(3));
			values.put("uploadfilesize",
					param.get(4));
			values.put("uploadstatus",
					param.get(5));
			values.put("uploaddatetime",
					param.get(6));
			values.put("isbackupall",
					param.get(7));
			values.put("uploadfilemime",
					param.get(8));
			values.put("uploadfilemd5",
					param.get(9));
			values.put("uploadusername",
					param.get(10));
			values.put("uploadautoupload",
					param.get(11));
			values.put("uploadlocation",
					param.get(12));

			//creating entry for IS_PHOTO column
			String mimetype = "";
			String fileNameExt = param.get(0); //filename with extension
			mimetype = Utility.getMimeTypeFromExtension(fileNameExt);
			if (mimetype.contains("image")) {
				values.put("isphoto", "1");
			} else {
				values.put("isphoto", "0");
			}

			UploadInfoDB db = new UploadInfoDB(context);
			try {
				db.insertUploadInfo(values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception es) {
			es.printStackTrace();
		}
	}

	/**
	 * Deletes upload rows with the given MIME and status. When azul is non-empty, rows whose
	 * status equals azul are also removed. For example, mime "xml", status "1" and azul "2" give
	 * uploadfilemime='xml' AND (uploadstatus='1' OR uploadstatus='2'). All values are quoted with
	 * sqlEscapeString.
	 */
	public static void delete_loader(Context context, String mime, String status, String azul) {
		try {
			String where = azul.equals("") ?
					"uploadfilemime" + "=" + DatabaseUtils.sqlEscapeString(mime)
							+ " AND " + "uploadstatus" + "=" + DatabaseUtils.sqlEscapeString(status) :
					"uploadfilemime" + "=" + DatabaseUtils.sqlEscapeString(mime)
							+ " AND (" + "uploadstatus" + "=" + DatabaseUtils.sqlEscapeString(status) + " OR "
							+ "uploadstatus" + "=" + DatabaseUtils.sqlEscapeString(azul) + ")";
			try {
				context.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, where, null);
			} catch (Exception ex) {
				ex.printStackTrace();
			}


		} catch (Exception main) {
			main.printStackTrace();
		}
	}

	public static ArrayList<String> getOtherfiles() {
		return otherfilesupload;
	}

	/**
	 * Collects the uploadfilepath of every row that Utility returns for the given status and MIME
	 * type. It returns an empty list when there are no rows or reading fails, and always closes
	 * the cursor.
	 */
	public static ArrayList<String> getUploadPaths(Context context, String status, String mimetype) {
		ArrayList<String> paths = new ArrayList<String>();
		Cursor cursor = Utility.getFilesForUpload_status_filetype(context, status, mimetype);
		try {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					String filepath = cursor.getString(cursor.getColumnIndex("uploadfilepath"));
					paths.add(filepath);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return paths;
	}

	public static void clearOtherfilesList() {
		otherfilesupload.clear();
	}

	public static void clearOtherfilesFromAccessRestore() {
		otherfilesfromaccesrestore.clear();
	}

	/**
	 * Queues a file as an xml upload row. The name is the text after the last slash, so
	 * "/a/b/contacts.xml" gives "contacts.xml". The row uses status "1", backup-all "1", mdr as
	 * the MD5 column, the stored user name, auto-upload "0" and location "x". It goes through the
	 * non-throwing loader insert.
	 */
	public static void uploadxmlHashcodeToUploadDB(Context context, String fromPathval, String toPathval, String mdr) {
		String file_size = "";
		String filename = "";
		file_size = Utility.getFileSize(fromPathval);
		int posofa = fromPathval.lastIndexOf("/");
		filename = fromPathval.substring(posofa + 1);

		ArrayList<String> arraylist = new ArrayList<String>();
		arraylist.add(filename);
		arraylist.add(fromPathval);
		arraylist.add(toPathval);
		arraylist.add("0");
		arraylist.add(file_size);
		arraylist.add("1");
		arraylist.add(Utility.getFileLMD(fromPathval));
		arraylist.add("1");
		arraylist.add("xml");
		arraylist.add(mdr);
		String username_email = context.getSharedPreferences("IDrivePrefFile",
				Context.MODE_PRIVATE).getString("username", "");
		arraylist.add(username_email);
		arraylist.add("0"); //is_autoupload
		arraylist.add("x");  //location
		insertDataToUploadTable_loader(arraylist, context);

	}

	public static void sethashkeyContact(String hashkeycontact) {
		hashKeyContact = hashkeycontact;
	}

	public static String getHashkeyContact() {
		return hashKeyContact;
	}

	public static void clearHashkeyContact() {
		hashKeyContact = "";
	}

	public static void sethashkeyCalendar(String hashkeycalendar) {
		hashKeyCalendar = hashkeycalendar;
	}

	public static String getHashkeyCalendar() {
		return hashKeyCalendar;
	}

	public static void clearHashkeyCalenadar() {
		hashKeyCalendar = "";
	}

	public static void sethashkeySms(String hashkeysms) {
		hashKeySms = hashkeysms;
	}

	public static String getHashkeySms() {
		return hashKeySms;
	}

	public static void clearHashkeySms() {
		hashKeySms = "";
	}

	public static void sethashkeyCalllogs(String hashkeycalllogs) {
		hashKeyCalllogs = hashkeycalllogs;
	}

	public static String getHashkeyCalllogs() {
		return hashKeyCalllogs;
	}

	public static void clearHashkeyCalllogs() {
		hashKeyCalllogs = "";
	}

	public static void setcountPhoto(String count) {
		countPhoto = count;
	}

	public static void setcountVideo(String count) {
		countVideo = count;
	}

	public static void setcountApps(String count) {
		countApps = count;
	}

	public static void setcountothers(String count) {
		countOthers = count;
	}

	public static void setcountMusic(String count) {
		countMusic = count;
	}


	/**
	 * Utility maps the type name to an id. Only ids 1, 2, 7, 8 and 9 update a count; any other id
	 * is ignored.
	 */
	public static void setcount_Type(String type, String value) {
		int typevalue = Utility.getidFor_backupAll_int_Local(type);
		switch (typevalue) {
			case 1:
				setcountPhoto(value);
				break;

			case 2:
				setcountVideo(value);
				break;

			case 7:
				setcountMusic(value);
				break;

			case 8:
				setcountApps(value);
				break;

			case 9:
				setcountothers(value);
				break;

		}
	}

	/**
	 * For each server folder in paths, posts to getMD5List with the folder plus a trailing slash,
	 * reads the whole reply and parses it with event id 8. On SUCCESS it records folder/name to
	 * MD5 in a fresh md5CheckALL. Failures on one folder skip to the next.
	 */
	private void getMd51(ArrayList<String> paths) {
		SharedPreferences pref = ForphotoUploadContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		String uid = pref.getString("username", "");
		String adminPass = pref.getString("password", "");
		String domainName = pref.getString("servername", "");
		String encpvtkey = pref.getString("encpassword", "");
		String decKey = "";
		// The stored key is decrypted only when it is non-empty; otherwise the stored value is
		// passed on unchanged.
		if (encpvtkey != null && !encpvtkey.equalsIgnoreCase(""))
			decKey = Utility.getDecryptedPvtKey(ForphotoUploadContext, encpvtkey);
		else
			decKey = encpvtkey;

		String path1 = "";
		String url = "https://" + domainName + "/sc/evs/getMD5List";

		InputStream is = null;
		String xmlStr = "";
		ByteArrayOutputStream baos = null;
		md5CheckALL = new HashMap<String, String>();
		for (int i = 0; i < paths.size(); i++) {
			final String filePath = paths.get(i);
			try {
				path1 = filePath + "/";
				is = OpenHttpConnectionForMd5List(url, uid, adminPass, path1, decKey,
						ForphotoUploadContext);

				baos = new ByteArrayOutputStream();
				int bytesRead;
				byte[] buffer = new byte[8 * 1024];
				// read() returns -1 at end of stream and 0 only for an empty buffer, so this loop
				// ends exactly when the reply is exhausted.
				while ((bytesRead = is.read(buffer)) >= 0) {
					baos.write(buffer, 0, bytesRead);
				}
				byte[] bytesOut = baos.toByteArray();
				xmlStr = new String(bytesOut, "UTF-8");
				if (xmlStr.trim().equals("")) {
					String message = ForphotoUploadContext.getResources().getString(R
							.string.ERROR_NO_RESPONSE);
					continue;
				}
				XMLParser parser = new XMLParser(8, ForphotoUploadContext); // EventId - 8: list success.
				parser.parseDocument(xmlStr);
				String s = parser.getResponse();
				if (s.equalsIgnoreCase("SUCCESS")) {
					ArrayList<Hashtable<String, String>> totalList = parser.getTotalList();
					Boolean isMd5 = parser.isApiTypeMd5();
					ArrayList<String> checkMd5s = new ArrayList<String>();
					// the first entry is skipped
					for (int j = 0; j < totalList.size(); j++) {
						// Entry 0 of the parsed list is never recorded; only entries from index 1
						// on carry file data here.
						if (j == 0) {

						} else {
							Hashtable<String, String> item = totalList.get(j);
							if (isMd5) {
								String md5Val = item.get("md5");
								String fileNamWithExt = item.get("name");
								checkMd5s.add(md5Val);
								addToMd5Checklist(md5Val, filePath + "/" + fileNamWithExt);
							} else {
								// When the reply is not MD5-typed, entries carry resname and size,
								// and the file's existence is checked by name and folder through
								// Utility.
								String fileVal = item.get("resname");
								String fileSize = item.get("size");
								boolean isExists = Utility.getStatusFromFilenameAndFilepath(ForphotoUploadContext, fileVal, filePath);
								if (!isExists) {
									String mimetype = Utility.getMimeTypeFromExtension(fileVal);
									ArrayList<String> a1 = new ArrayList<String>();
									a1.add(fileVal); // name of the file
									a1.add("test"); // destination
									a1.add(filePath); // source
									a1.add("0"); // orientation
									a1.add("0"); // size
									a1.add("1");  // status
									a1.add(Utility.getCurrentTimeinlong().toString());
									a1.add("0");  // backupall
									if (mimetype.indexOf("image") != -1) {
										a1.add("0");
									}  // isphoto
									else {
										a1.add("1");  // is video
									}
									a1.add("123");  //md5value
									a1.add(ForphotoUploadContext.getSharedPreferences("IDrivePrefFile",
											Context.MODE_PRIVATE).getString("username", "")); // username
									a1.add("0");   // autoupload
								}
							}


						}

					}
				} else {
					String message = ForphotoUploadContext.getResources().getString(R.string
							.ERROR_NO_RESPONSE);
					continue;
				}
			} catch (ClientProtocolException e) {
				String message = ForphotoUploadContext.getResources().getString(R.string
						.ERROR_CLIENTPROTOCOL);
			} catch (IOException e) {
				String s = ((IOException) e).getMessage();
				if (!s.contains("Connection refused")) {
					String connectionErrorMessage = ForphotoUploadContext.getResources()
							.getString(R.string.server_error_connection_msg);
				}
			} catch (Exception ex) {
				String connectionErrorMessage = ForphotoUploadContext.getResources().getString
						(R.string.ERROR_EXCEPTION);

			} finally {
				try {
					is.close();
					baos.close();
				} catch (Exception ex) {
				}

			}
		}

	}

	/**
	 * Opens an HTTPS POST with form-encoded uid, pwd and p fields, plus pvtkey only when a key is
	 * present, and returns the response stream for the caller to read and close. Any certificate
	 * or key-store setup failure becomes an IOException carrying a localized message.
	 */
	private static InputStream OpenHttpConnectionForMd5List(String strURL, String username, String
			password, String spaceUsedByCurrentUser, String pvtkey, Context context) throws
			IOException, ClientProtocolException {
		InputStream inputStream = null;
		try {
			String postdata;
			postdata = "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd="
					+ URLEncoder.encode(password, "UTF-8") + "&p="
					+ URLEncoder.encode(spaceUsedByCurrentUser, "UTF-8");
			if (pvtkey.length() > 0)
				postdata += "&pvtkey=" + URLEncoder.encode(pvtkey, "UTF-8");

			URL url = new URL(strURL);
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			try {
				urlConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(context.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			urlConnection.setRequestMethod("POST");
			// Because Accept-Encoding is set by hand, the connection does not unpack gzip on its
			// own, which is why the stream is wrapped below when the reply is gzip-encoded.
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			// The body must be written and closed before getInputStream(), which sends the request
			// and waits for the reply.
			DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
			wr.writeBytes(postdata);
			wr.flush();
			wr.close();

			inputStream = urlConnection.getInputStream();
			String encoding = urlConnection.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				inputStream = new GZIPInputStream(inputStream);
			}

		} catch (ClientProtocolException ex) {
			throw new ClientProtocolException(ex.getMessage());
		} catch (IOException ex) {
			String message = ex.getMessage();
			if (message != null) {
				throw new IOException(message);
			} else {
				throw new IOException(context.getResources().getString(R.string
						.server_error_connection_msg));
			}
		}
		return inputStream;
	}

	/**
	 * Keyed by path, so a second MD5 for the same path replaces the first.
	 */
	public static void addToMd5Checklist(String md5value, String filePathwithName) {
		md5CheckALL.put(filePathwithName, md5value);
	}

	public static HashMap<String, String> getmd5List() {
		return md5CheckALL;
	}

	public static void clearMd5Checklist() {
		md5CheckALL.clear();
	}

	public static void clearMd5Selectivelist() {
		md5CheckSelective.clear();
	}

	public static void setLocalMd5(HashMap<String, String> value) {
		localmd5 = value;
	}

	public static HashMap<String, String> getLocalMd5() {
		return localmd5;
	}

	/**
	 * The first path recorded for an MD5 is kept; later files with the same hash do not replace
	 * it.
	 */
	public static void AddItemToLocalMd5(String md, String filepath) {
		if (!localmd5.containsKey(md)) {
			localmd5.put(md, filepath);
		}
	}

	public static boolean isMd5ContainsInLocalMd5(String md) {
		if (localmd5.containsKey(md))
			return true;
		else
			return false;
	}

	public static void setScheduleCountPhotos(String count) {
		totalPhotosUploaded = count;
	}

	public static void setScheduleCountVideos(String count) {
		totalVideosUploaded = count;
	}

	public static void setScheduleMusicCount(String count) {
		totalMusicUploaded = count;
	}

	public static void setScheduleOtherfileCount(String count) {
		ScheduleOtherFileStatus = count;
	}


	/**
	 * Static variant of the MD5 fetch for a single folder. When isIncremental is true it calls
	 * getMD5Tree and keys entries by their lower-cased file_path; otherwise it calls getMD5List
	 * and keys them by bare name. Entries are added to md5CheckALL without clearing it first, and
	 * every error is swallowed.
	 */
	public static void getMd5_NEW(String filePath, Context context, boolean isIncremental) {
		InputStream is;
		ByteArrayOutputStream baos;
		String xmlStr = "";
		SharedPreferences pref = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		String uid = pref.getString("username", "");
		String adminPass = pref.getString("password", "");
		String domainName = pref.getString("servername", "");
		String encpvtkey = pref.getString("encpassword", "");
		String decKey = "";
		if (encpvtkey != null && !encpvtkey.equalsIgnoreCase(""))
			decKey = Utility.getDecryptedPvtKey(context, encpvtkey);
		else
			decKey = encpvtkey;
		String url = "";
		if (isIncremental) {
			url = "https://" + domainName + "/sc/evs/getMD5Tree";
		} else {
			url = "https://" + domainName + "/sc/evs/getMD5List";
		}

		String path1 = filePath;
		// The folder is always sent with a trailing slash, so "/Photos" is posted as "/Photos/".
		if (!path1.endsWith("/")) {
			path1 = path1 + "/";
		}
		baos = null;
		is = null;

		try {
			is = OpenHttpConnectionForMd5List_NEW(url, uid, adminPass, path1, decKey,
					context);
			baos = new ByteArrayOutputStream();
			int bytesRead;
			byte[] buffer = new byte[8 * 1024];
			while ((bytesRead = is.read(buffer)) >= 0) {
				baos.write(buffer, 0, bytesRead);
			}
			byte[] bytesOut = baos.toByteArray();
			xmlStr = new String(bytesOut, "UTF-8");
			if (xmlStr.trim().equals("")) {
				String message = context.getResources().getString(R
						.string.ERROR_NO_RESPONSE);
			} else {
				XMLParser parser = new XMLParser(8, context); // EventId - 8: list success.
				parser.parseDocument(xmlStr);
				String s = parser.getResponse();
				if (s.equalsIgnoreCase("SUCCESS")) {
					ArrayList<Hashtable<String, String>> totalList = parser.getTotalList();
					Boolean isMd5 = parser.isApiTypeMd5();
					ArrayList<String> checkMd5s = new ArrayList<String>();
					// the first entry is skipped
					if (isIncremental) {
						for (int j = 0; j < totalList.size(); j++) {
							if (j == 0) {

							} else {
								Hashtable<String, String> item = totalList.get(j);
								if (isMd5) {
									String md5Val = item.get("md5");
									// Tree keys are lower-cased, so lookups in md5CheckALL after
									// an incremental fetch must use lower-case paths.
									String fileNamWithExt = item.get("file_path").toLowerCase();
									checkMd5s.add(md5Val);
									addToMd5Checklist(md5Val, fileNamWithExt);

								} else {
									String fileVal = item.get("resname");
									String fileSize = item.get("size");


								}


							}

						}
					} else {
						for (int j = 0; j < totalList.size(); j++) {
							if (j == 0) {

							} else {
								Hashtable<String, String> item = totalList.get(j);
								if (isMd5) {
									String md5Val = item.get("md5");
									String fileNamWithExt = item.get("name");
									checkMd5s.add(md5Val);
									addToMd5Checklist(md5Val, fileNamWithExt);

								} else {
									String fileVal = item.get("resname");
									String fileSize = item.get("size");


								}


							}

						}
					}
				} else {
					String message = context.getResources().getString(R.string
							.ERROR_NO_RESPONSE);

				}
			}
		} catch (ClientProtocolException e) {
			String message = context.getResources().getString(R.string
					.ERROR_CLIENTPROTOCOL);

		} catch (IOException e) {
			String s = (e).getMessage();
			if (!s.contains("Connection refused")) {
				String connectionErrorMessage = context.getResources()
						.getString(R.string.server_error_connection_msg);
			}
		} catch (Exception ex) {
			String connectionErrorMessage = context.getResources().getString
					(R.string.ERROR_EXCEPTION);


		} finally {
			try {
				is.close();
				baos.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Builds the same request as OpenHttpConnectionForMd5List with identical error handling;
	 * getMd5_NEW uses this copy.
	 */
	private static InputStream OpenHttpConnectionForMd5List_NEW(String strURL, String username, String
			password, String spaceUsedByCurrentUser, String pvtkey, Context context) throws
			IOException, ClientProtocolException {
		InputStream inputStream = null;
		try {
			String postdata;
			postdata = "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd="
					+ URLEncoder.encode(password, "UTF-8") + "&p="
					+ URLEncoder.encode(spaceUsedByCurrentUser, "UTF-8");
			if (pvtkey.length() > 0)
				postdata += "&pvtkey=" + URLEncoder.encode(pvtkey, "UTF-8");

			URL url = new URL(strURL);
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			try {
				urlConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(context.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
			wr.writeBytes(postdata);
			wr.flush();
			wr.close();

			inputStream = urlConnection.getInputStream();
			String encoding = urlConnection.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				inputStream = new GZIPInputStream(inputStream);
			}

		} catch (ClientProtocolException ex) {
			throw new ClientProtocolException(ex.getMessage());
		} catch (IOException ex) {
			String message = ex.getMessage();
			if (message != null) {
				throw new IOException(message);
			} else {
				throw new IOException(context.getResources().getString(R.string
						.server_error_connection_msg));
			}
		}
		return inputStream;
	}

	/**
	 * Replaces the stored internal or external root at the start of actualPath with "/Internal
	 * Storage" or "/External Storage". With internal root "/storage/emulated/0",
	 * "/storage/emulated/0/Docs/a.pdf" becomes "/Internal Storage/Docs/a.pdf". Paths under neither
	 * root come back unchanged, and the internal root is tested first.
	 */
	public static String getTrimedPath(Context context, String actualPath) {
		String trimedPath = "";
		SharedPreferences sharedPreferences = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		String internal_path = sharedPreferences.getString("internalpath", null);
		String external_path = sharedPreferences.getString("external", null);
		// A null value means the roots were never stored. setPreferenceForStorage writes them, and
		// the reread then uses "" defaults, so the isEmpty checks below work without null tests.
		if (internal_path == null || external_path == null) {
			setPreferenceForStorage(context);
			internal_path = sharedPreferences.getString("internalpath", "");
			external_path = sharedPreferences.getString("external", "");
		}
		if (!internal_path.isEmpty() && actualPath.startsWith(internal_path)) {
			trimedPath = actualPath.replaceFirst(internal_path, "/Internal Storage");
		} else if (!external_path.isEmpty() && actualPath.startsWith(external_path)) {
			trimedPath = actualPath.replaceFirst(external_path, "/External Storage");
		} else {
			trimedPath = actualPath;
		}

		return trimedPath;
	}

	/**
	 * Same prefix test as getTrimedPath, but both roots are replaced by "/" plus usernameOrAlias.
	 * With alias "user1", "/storage/emulated/0/Docs/a.pdf" becomes "/user1/Docs/a.pdf".
	 */
	public static String getTrimedPathNewForCount(Context context, String actualPath, String usernameOrAlias) {
		String trimmedPath = "";
		SharedPreferences sharedPreferences = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		String internal_path = sharedPreferences.getString("internalpath", null);
		String external_path = sharedPreferences.getString("external", null);
		if (internal_path == null || external_path == null) {
			setPreferenceForStorage(context);
			internal_path = sharedPreferences.getString("internalpath", "");
			external_path = sharedPreferences.getString("external", "");
		}
		if (!internal_path.isEmpty() && actualPath.startsWith(internal_path)) {
			trimmedPath = actualPath.replaceFirst(internal_path, "/" + usernameOrAlias);
		} else if (!external_path.isEmpty() && actualPath.startsWith(external_path)) {
			trimmedPath = actualPath.replaceFirst(external_path, "/" + usernameOrAlias);
		} else {
			trimmedPath = actualPath;
		}

		return trimmedPath;
	}

	/**
	 * Removes the matching root entirely, so "/storage/emulated/0/Docs/a.pdf" becomes
	 * "/Docs/a.pdf".
	 */
	public static String getTrimedPathNewForShield(Context context, String trimmedPath) {
		String path = "";
		SharedPreferences sharedPreferences = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		String internal_path = sharedPreferences.getString("internalpath", null);
		String external_path = sharedPreferences.getString("external", null);
		if (internal_path == null || external_path == null) {
			setPreferenceForStorage(context);
			internal_path = sharedPreferences.getString("internalpath", "");
			external_path = sharedPreferences.getString("external", "");
		}
		if (!internal_path.isEmpty() && trimmedPath.startsWith(internal_path)) {
			path = trimmedPath.replaceFirst(internal_path, "");
		} else if (!external_path.isEmpty() && trimmedPath.startsWith(external_path)) {
			path = trimmedPath.replaceFirst(external_path, "");
		} else {
			path = trimmedPath;
		}

		return path;
	}

	/**
	 * Returns the display folder of actualPath, with the final name dropped. The result depends on
	 * which storage marker usernameOrAlias already holds. With neither marker and internal root
	 * "/storage/emulated/0", "/storage/emulated/0/Docs/a.pdf" gives "/Internal Storage/Docs". When
	 * usernameOrAlias holds both markers, trimmedPath stays empty and "" is returned.
	 */
	public static String getTrimedPathOtherFiles(Context context, String actualPath, String usernameOrAlias) {
		String trimmedPath = "";
		SharedPreferences sharedPreferences = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		String internal_path = sharedPreferences.getString("internalpath", null);
		String external_path = sharedPreferences.getString("external", null);
		if (internal_path == null || external_path == null) {
			setPreferenceForStorage(context);
			internal_path = sharedPreferences.getString("internalpath", "");
			external_path = sharedPreferences.getString("external", "");
		}
		// When the alias already names internal storage, internal paths lose their root without a
		// new marker, while external paths still get "/External Storage". The next branch mirrors
		// this for external storage.
		if (usernameOrAlias.contains("/Internal Storage")) {
			String withoutInternal = actualPath.replaceFirst(internal_path, "");
			if (!usernameOrAlias.contains("/External Storage")) {
				if (!external_path.isEmpty() && actualPath.startsWith(external_path)) {
					trimmedPath = actualPath.replaceFirst(external_path, "/External Storage");
				} else {
					trimmedPath = withoutInternal;
				}
			}
		} else if (usernameOrAlias.contains("/External Storage")) {
			String withoutExternal = actualPath.replaceFirst(external_path, "");
			if (!usernameOrAlias.contains("/Internal Storage")) {
				if (!internal_path.isEmpty() && actualPath.startsWith(internal_path)) {
					trimmedPath = actualPath.replaceFirst(internal_path, "/Internal Storage");
				} else {
					trimmedPath = withoutExternal;
				}
			}

		} else if (actualPath.contains(internal_path)) {
			trimmedPath = actualPath.replaceFirst(internal_path, "/Internal Storage");
		} else if (actualPath.startsWith(external_path)) {
			trimmedPath = actualPath.replaceFirst(external_path, "/External Storage");
		} else {
			trimmedPath = "";
		}
		// Everything after the last slash is cut, so "/Internal Storage/Docs/a.pdf" becomes
		// "/Internal Storage/Docs".
		if (!trimmedPath.isEmpty())
			trimmedPath = trimmedPath.substring(0, trimmedPath.lastIndexOf("/"));
		return trimmedPath;
	}


	/**
	 * Stores the primary root as "internalpath" and the first SECONDARY_STORAGE entry, or the
	 * Environment2 secondary path before KitKat, as "external". commit() writes synchronously, and
	 * the getTrimedPath* callers reread the values right after it returns.
	 */
	public static void setPreferenceForStorage(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		String internal_path = Environment.getExternalStorageDirectory().getPath();
		editor.putString("internalpath", internal_path);
		String external_path = "";
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				external_path = System.getenv("SECONDARY_STORAGE"); //applicable only for kitkat and above
				if (external_path != null && external_path.contains(":"))
					external_path = external_path.substring(0, external_path.indexOf(":"));
			} else {
				external_path = Environment2.getSecondaryExternalStorageDirectory().getPath();
			}
			if (external_path == null)
				external_path = "";
		} catch (NoSecondaryStorageException e) {
			e.printStackTrace();
		}
		editor.putString("external", external_path);
		editor.commit();
	}

	/**
	 * Maps the file read-only and feeds it to CRC32 in 16 KiB slices, so a 40 KiB file is
	 * processed as 16, 16 and 8 KiB. Any I/O failure, on open, read or close, yields 0.
	 */
	public static long calculateCRC(File file) {
		long result = 0;
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			FileChannel channel = in.getChannel();
			CRC32 crc = new CRC32();
			int length = (int) channel.size();
			MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, length);
			final byte[] byteBuffer = new byte[1024 * 16];
			while (buffer.hasRemaining()) {
				int count = Math.min(buffer.remaining(), byteBuffer.length); // how much do we have left to read?
				buffer.get(byteBuffer, 0, count);
				crc.update(byteBuffer, 0, count); // update our CRC32
			}
			result = crc.getValue();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				result = 0;
			} catch (IOException e) {
				e.printStackTrace();
				result = 0;
			}
		}
		return result;
	}

	/**
	 * Hex string of the file's MD5. Adding 0x100 before formatting forces three hex digits, and
	 * substring(1) keeps the last two, so byte 0x0A becomes "10a" and then "0a". The 16 digest
	 * bytes therefore always give 32 characters.
	 */
	public static String getFileChecksum_MD5(File file) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		//Using MessageDigest update() method to provide input
		byte[] buffer = new byte[1024];
		int numOfBytesRead;
		byte[] hash;
		try {
			while ((numOfBytesRead = fis.read(buffer)) != -1) {
				md.update(buffer, 0, numOfBytesRead);
			}
			hash = md.digest();
		} finally {
			fis.close();
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hash.length; i++) {
			sb.append(Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1));
		}
		return sb.toString();


	}

	/**
	 * MD4 is not among the algorithms every Java platform must provide, so a missing provider
	 * closes the stream and is reported as an IOException instead of a null digest. The hex
	 * encoding is the same as in the MD5 method.
	 */
	public static String getFileChecksum_MD4(File file) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD4");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			fis.close();
			throw new IOException(e);
		}

		//Using MessageDigest update() method to provide input
		byte[] buffer = new byte[1024];
		int numOfBytesRead;
		while ((numOfBytesRead = fis.read(buffer)) != -1) {
			md.update(buffer, 0, numOfBytesRead);
		}
		byte[] hash = md.digest();
		fis.close();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hash.length; i++) {
			sb.append(Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1));
		}
		return sb.toString();


	}

	/**
	 * Same hex encoding as the MD5 method, giving 40 characters for the 20-byte SHA-1 digest.
	 */
	public static String getFileChecksum_SHA1(File file) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		//Using MessageDigest update() method to provide input
		byte[] buffer = new byte[1024];
		int numOfBytesRead;
		while ((numOfBytesRead = fis.read(buffer)) != -1) {
			md.update(buffer, 0, numOfBytesRead);
		}
		byte[] hash = md.digest();
		fis.close();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hash.length; i++) {
			sb.append(Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1));
		}
		return sb.toString();


	}

	/**
	 * Removes "/name/Other Files/External Storage" or the internal equivalent from the path,
	 * adding the leading slash when the name lacks one. For name "user1", "/user1/Other
	 * Files/Internal Storage/Docs/a.pdf" gives "/Docs/a.pdf". The external marker is checked
	 * first, and a path with neither marker returns "".
	 */
	public static String selectedFile_incrementalCheck(String filePathToBeReplaced, String fileNameForWhichValueToReplace) {
		String trimemdPath = "";
		if (filePathToBeReplaced.contains("/Other Files/External Storage")) {
			if (!fileNameForWhichValueToReplace.startsWith("/"))
				trimemdPath = filePathToBeReplaced.replaceFirst("/" + fileNameForWhichValueToReplace + "/Other Files/External Storage", "");
			else
				trimemdPath = filePathToBeReplaced.replaceFirst(fileNameForWhichValueToReplace + "/Other Files/External Storage", "");
		} else if (filePathToBeReplaced.contains("/Other Files/Internal Storage")) {
			if (!fileNameForWhichValueToReplace.startsWith("/"))
				trimemdPath = filePathToBeReplaced.replaceFirst("/" + fileNameForWhichValueToReplace + "/Other Files/Internal Storage", "");
			else
				trimemdPath = filePathToBeReplaced.replaceFirst(fileNameForWhichValueToReplace + "/Other Files/Internal Storage", "");
		}

		return trimemdPath;
	}

	/**
	 * Removes the first "/External Storage" or, failing that, "/Internal Storage", so "/External
	 * Storage/DCIM/x.jpg" gives "/DCIM/x.jpg". A path with neither marker returns "".
	 */
	public static String selectedFile_incrementalCheckForPhotos(String filePathToBeReplaced) {
		String trimemdPath = "";
		if (filePathToBeReplaced.contains("/External Storage")) {

			trimemdPath = filePathToBeReplaced.replaceFirst("/External Storage", "");
		} else if (filePathToBeReplaced.contains("/Internal Storage")) {
			trimemdPath = filePathToBeReplaced.replaceFirst("/Internal Storage", "");
		}

		return trimemdPath;
	}

	/**
	 * Searches the MD5 values of md5CheckALL, which takes time proportional to its size, and only
	 * finds entries loaded by an earlier getMd51 or getMd5_NEW call.
	 */
	public static boolean isFileExists(String md5ValueToBeUploaded) {
		return getmd5List().containsValue(md5ValueToBeUploaded);
	}

	/**
	 * Method to update to total file count of photos and videos in preferences
	 */
	public static void updateTotalFileCountOfPhotosAndVideosInPref(Context context, int totalFileCount) {
		// Dashboard counts are stored in a preference file named per user by Utility, not in the
		// shared preference file used for the storage roots.
		SharedPreferences sharedPreferences = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("totalPhotosVideosCountDashboard", totalFileCount);
		editor.apply();
	}

	/**
	 * Method to update to total file count of Photos in preferences
	 */
	public static void updateTotalFileCountOfPhotosInPref(Context context, int totalFileCount) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("totalPhotosCountDashboard", totalFileCount);
		editor.apply();
	}

	/**
	 * Method to update to total file count of Videos in preferences
	 */
	public static void updateTotalFileCountOfVideosInPref(Context context, int totalFileCount) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("totalVideosCountDashboard", totalFileCount);
		editor.apply();
	}

	/**
	 * Method to update to total processed file count of photos in preferences
	 */
	public static void updateProcessedCountOfPhotosInPref(Context context, int processedFileCount) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("totalProcessedPhotosCountDashboard", processedFileCount);
		editor.apply();
	}

	/**
	 * Method to update to total processed file count of videos in preferences
	 */
	public static void updateProcessedCountOfVideosInPref(Context context, int processedFileCount) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("totalProcessedVideosCountDashboard", processedFileCount);
		editor.apply();
	}

	/**
	 * Method to remove file count of Photos and Videos in preferences, when uploading is cancelled
	 *
	 * @param context  : context to get preferences
	 * @param category : photos or videos
	 */
	public static void removeAllFilesFromPrefInCancelCase(Context context, int category) {
		int totalFileCount = 0;
		SharedPreferences prefs = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
		if (category == 1) { //Photos
			int totalVideoskFileCount = prefs.getInt("totalPhotosVideosCountDashboard", 0);
			int totalPhotokFileCount = prefs.getInt("totalPhotosCountDashboard", 0);
			if (totalPhotokFileCount > totalVideoskFileCount) {
				totalFileCount = totalPhotokFileCount - totalVideoskFileCount;
			} else if (totalVideoskFileCount > totalPhotokFileCount) {
				totalFileCount = totalVideoskFileCount - totalPhotokFileCount;
			} else {
				totalFileCount = 0;
			}
			updateTotalFileCountOfPhotosAndVideosInPref(context, totalFileCount);
			updateTotalFileCountOfPhotosInPref(context, 0);

		} else if (category == 2) {//Videos
			int totalPhotoskFileCount = prefs.getInt("totalPhotosVideosCountDashboard", 0);
			int totalVideokFileCount = prefs.getInt("totalVideosCountDashboard", 0);
			if (totalVideokFileCount > totalPhotoskFileCount) {
				totalFileCount = totalVideokFileCount - totalPhotoskFileCount;
			} else if (totalPhotoskFileCount > totalVideokFileCount) {
				totalFileCount = totalPhotoskFileCount - totalVideokFileCount;
			} else {
				totalFileCount = 0;
			}
			updateTotalFileCountOfPhotosAndVideosInPref(context, totalFileCount);
			updateTotalFileCountOfVideosInPref(context, 0);
		}
	}

	/**
	 * Method to update to total file count of current category in preferences
	 */
	public static void updateTotalFileCountOfCurrentCategoryInPrefForBackupall(Context context, int totalFileCount) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("totalFileCountCategoryBackupall", totalFileCount);
		editor.apply();
	}

	/**
	 * Method to update total processed file count of current category in preferences
	 */
	public static void updateTotalProcessedCountOfCurrentCategoryInPrefForBackupall(Context context, int processedFileCount) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("totalProcessedCountCategoryBackupall", processedFileCount);
		editor.apply();
	}

	/**
	 * Method to set the photos videos backup status flag in SharedPreferences
	 *
	 * @param context the context
	 * @param value   true- backup started, false-backup stopped/completed
	 */
	public static void updatePhotosVideosBackupStatusInPref(Context context, boolean value) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("photosVideosBackupStarted", value);
		editor.apply();
	}


	/**
	 * Getter method to get status of photos videos backup status
	 *
	 * @param context the context
	 * @return true- backup started, false-backup stopped/completed
	 */
	public static boolean getPhotosVideosBackupStatusFromPref(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean("photosVideosBackupStarted", false);
	}

	/**
	 * Method to update to other uploads total file count of Photos in preferences
	 */
	public static void updateOtherUploadsTotalFileCountOfPhotosInPref(Context context, int totalFileCount) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("otherUploadstotalPhotosCountDashboard", totalFileCount);
		editor.apply();
	}

	/**
	 * Method to update to other uploads total file count of Videos in preferences
	 */
	public static void updateOtherUploadsTotalFileCountOfVideosInPref(Context context, int totalFileCount) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("otherUploadstotalVideosCountDashboard", totalFileCount);
		editor.apply();
	}

	/**
	 * Returns the category marked as currently uploading, or -1 if none
	 */
	public static int getCurrentlyUploadingCategory(Context context) {
		// Returns the name column of the first row flagged as the current upload, read as an int,
		// or -1 when no row is flagged or the query fails.
		int category = -1;
		Cursor cursor = null;
		try {
			String where = Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = 1";

			cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null,
					where, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					category = cursor.getInt(cursor.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_NAME));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
		}
		return category;
	}

	/**
	 * Binds DirectoryPath as the LIKE argument unchanged, so the caller must supply any wildcard,
	 * for example a folder path ending in "/%". The bound argument needs no quoting, and failures
	 * return null silently.
	 */
	public static Cursor getCursorForPhotosSelective(Context context, String DirectoryPath) {
		Cursor cur = null;
		try {
			// Which columns from the query we're interested in
			String[] projection = new String[]{

					MediaStore.Images.Media._ID,
					MediaStore.Images.Media.BUCKET_ID,
					MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Images.Media.DATE_TAKEN,
					MediaStore.Images.Media.DATE_MODIFIED,
					MediaStore.Images.Media.LATITUDE,
					MediaStore.Images.Media.LONGITUDE,
			};
			String selection = MediaStore.Images.Media.DATA + " LIKE ?";
			String order = String.format("%s", MediaStore.Images.Media.DATE_TAKEN + " DESC");//column you want to sort
			Uri store = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			cur = context.getContentResolver().query(store, projection,
					selection, new String[]{DirectoryPath}, order);
		} catch (Exception ex) {
		}
		return cur;
	}

	/**
	 * Formats as hours, minutes and seconds, each padded to two digits, and drops the hours when
	 * they are zero. 3,725,000 ms gives "01:02:05", and 125,000 ms gives "00:02:05", returned as
	 * "02:05". Hours of 100 or more print with extra digits.
	 */
	public static String convertMilliSecondsToHHMMSSFormat(long millis) {
		String hms = String
				.format("%02d:%02d:%02d",
						TimeUnit.MILLISECONDS.toHours(millis),
						TimeUnit.MILLISECONDS.toMinutes(millis)
								% TimeUnit.HOURS.toMinutes(1),
						TimeUnit.MILLISECONDS.toSeconds(millis)
								% TimeUnit.MINUTES.toSeconds(1));
		if (hms.startsWith("00")) {
			String[] temp = hms.split(":");
			return temp[1] + ":" + temp[2];
		} else
			return hms;
	}

}
