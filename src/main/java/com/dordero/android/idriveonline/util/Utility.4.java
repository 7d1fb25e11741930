package com.dordero.android.idriveonline.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import com.dordero.android.idriveonline.R;
import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * Static helpers over the local file databases and the external-storage file cache. Most database
 * helpers swallow exceptions and return false or null.
 */
public class Utility {
    /**
     * Any exception from the sync database is swallowed and reported as not present.
     */
    public static boolean checkFileExists_sync(Context con, String filename, String currentPath) {
        // check whether file exist or not

        boolean isPresent = false;
        SyncFileInfoDB syncDB = new SyncFileInfoDB(con);
        try {
            isPresent = syncDB.isFilePresent("0", filename, currentPath);
        } catch (Exception e) {

        }
        return isPresent;
    }

    /**
     * The flag passed to isFilePresent is "0" for FileInfoDB and "1" for SyncFileInfoDB. Any
     * exception from the database is swallowed and reported as not present.
     */
    public static boolean isFileExistsInFileInfoDB(Context con, String filename, String currentPath, boolean isSyncFile) {
        // check whether file exist or not

        boolean isPresent = false;
        if (!isSyncFile) {
            FileInfoDB fileDB = new FileInfoDB(con);
            try {
                isPresent = fileDB.isFilePresent("0", filename, currentPath);

            } catch (Exception e) {

            }
        } else {
            SyncFileInfoDB syncDB = new SyncFileInfoDB(con);
            try {
                isPresent = syncDB.isFilePresent("1", filename, currentPath);

            } catch (Exception e) {

            }

        }

        return isPresent;
    }

    /**
     * The lookup is by name, folder path and udid. Failures read as not present.
     */
    public static boolean checkUploadFileExists(Context con, String filename, String currentPath, String udid) {
        // check whether file exist or not

        boolean isPresent = false;
        UploadInfoDB uploadDB = new UploadInfoDB(con);
        try {
            isPresent = uploadDB.isFilePresent(filename, currentPath, udid);
        } catch (Exception e) {

        }
        return isPresent;
    }

    /**
     * filePath is compared as a bare extension, lowercased with the default locale. Explicit
     * extensions are checked first, then the MimeTypeMap type. A mime type that matches none of
     * the substrings keeps unknownfile.
     */
    public static int getDrawableIDLargeIcon(String filePath) {
        String tempPathmode = filePath.toLowerCase(Locale.getDefault());
        int drawableFileModeType = R.drawable.unknownfile;
        if (tempPathmode.equals("exe")) {
            drawableFileModeType = R.drawable.exe;
        } else if (tempPathmode.equals("doc")
                || tempPathmode.equals("docx")) {
            drawableFileModeType = R.drawable.word;
        } else if (tempPathmode.equals("xls")
                || tempPathmode.equals("xlsx")) {
            drawableFileModeType = R.drawable.excel;
        } else if (tempPathmode.equals("7z")
                || tempPathmode.equals("rar")) {
            drawableFileModeType = R.drawable.zip;
        } else if (tempPathmode.equals("html")
                || tempPathmode.equals("htm")) {
            drawableFileModeType = R.drawable.html;
        } else if (tempPathmode.equals("dll")) {
            drawableFileModeType = R.drawable.dll;
        } else if (tempPathmode.equals("dmg")) {
            drawableFileModeType = R.drawable.dmg;
        } else if (tempPathmode.equals("ppt")
                || tempPathmode.equals("pptx")) {
            drawableFileModeType = R.drawable.ppt;
        } else if (tempPathmode.equals("js") || tempPathmode.equals("php") || tempPathmode.equals("jsp")) {
            drawableFileModeType = R.drawable.script;
        } else if (tempPathmode.equals("xml")) {
            drawableFileModeType = R.drawable.xml;
        }   else if(tempPathmode.equalsIgnoreCase("AVCI") || tempPathmode.equalsIgnoreCase("HEIC")
                || tempPathmode.equalsIgnoreCase("HEIF") || tempPathmode.equalsIgnoreCase("NEF")){
            drawableFileModeType = R.drawable.jpeg;
        }  else {
            String mimeType = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(tempPathmode);
            if (mimeType == null)
                drawableFileModeType = R.drawable.unknownfile;
            else{
                if (mimeType.indexOf("image") != -1){
                    drawableFileModeType = R.drawable.jpeg;
                }else if (mimeType.indexOf("audio") != -1){
                    drawableFileModeType = R.drawable.music;
                } else if (mimeType.indexOf("video") != -1){
                    drawableFileModeType = R.drawable.mov;
                }else if (mimeType.indexOf("excel") != -1){
                    drawableFileModeType = R.drawable.excel;
                } else if (mimeType.indexOf("powerpoint") != -1){
                    drawableFileModeType = R.drawable.ppt;
                } else if (mimeType.indexOf("pdf") != -1) {
                    drawableFileModeType = R.drawable.pdf;
                }else if (mimeType.indexOf("msword") != -1){
                    drawableFileModeType = R.drawable.word;
                } else if (mimeType.indexOf("zip") != -1){
                    drawableFileModeType = R.drawable.zip;
                }else if (mimeType.indexOf("text") != -1){
                    drawableFileModeType = R.drawable.file;
                }
            }
        }
        return drawableFileModeType;
    }


    /**
     * The argument is a bare extension. The result is never empty: every path ends in one of the
     * icon URLs, and unknown or unmatched types get unknown.png. Unlike the drawable lookups,
     * excel and powerpoint are tested before audio and video here, and there is no
     * AVCI/HEIC/HEIF/NEF branch.
     */
    public static String getURLForFileTypes(String filePath) {
        String tempPathmode = filePath.toLowerCase(Locale.getDefault());
        String urlString = "";
        if (tempPathmode.equals("exe")) {
            urlString = "https://www.files-vendor.example/mailer/images/exe.png";
        } else if (tempPathmode.equals("doc")
                || tempPathmode.equals("docx")) {
            urlString = "https://www.files-vendor.example/mailer/images/word.png";
        } else if (tempPathmode.equals("xls")
                || tempPathmode.equals("xlsx")) {
            urlString = "https://www.files-vendor.example/mailer/images/excel.png";
        } else if (tempPathmode.equals("7z")
                || tempPathmode.equals("rar")) {
            urlString = "https://www.files-vendor.example/mailer/images/zip.png";
        } else if (tempPathmode.equals("html")
                || tempPathmode.equals("htm")) {
            urlString = "https://www.files-vendor.example/mailer/images/html.png";
        } else if (tempPathmode.equals("dll")) {
            urlString = "https://www.files-vendor.example/mailer/images/ddl.png";
        } else if (tempPathmode.equals("dmg")) {
            urlString = "https://www.files-vendor.example/mailer/images/unknown.png";
        } else if (tempPathmode.equals("ppt")
                || tempPathmode.equals("pptx")) {
            urlString = "https://www.files-vendor.example/mailer/images/ppt.png";
        }else if (tempPathmode.equals("js") ||  tempPathmode.equals("php") || tempPathmode.equals("jsp")) {
            urlString = "https://www.files-vendor.example/mailer/images/script.png";
        } else if (tempPathmode.equals("xml")) {
            urlString = "https://www.files-vendor.example/mailer/images/xml.png";
        } else {
            String mimeType = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(tempPathmode);
            if (mimeType == null)
                urlString = "https://www.files-vendor.example/mailer/images/unknown.png";
            else if (mimeType.indexOf("excel") != -1){
                urlString = "https://www.files-vendor.example/mailer/images/excel.png";
            }else if (mimeType.indexOf("powerpoint") != -1) {
                urlString = "https://www.files-vendor.example/mailer/images/ppt.png";
            }else if (mimeType.indexOf("audio") != -1){
                urlString = "https://www.files-vendor.example/mailer/images/music.png";
            }else if (mimeType.indexOf("video") != -1){
                urlString = "https://www.files-vendor.example/mailer/images/mov.png";
            } else if (mimeType.indexOf("pdf") != -1){
                urlString = "https://www.files-vendor.example/mailer/images/pdf.png";
            }else if (mimeType.indexOf("msword") != -1){
                urlString = "https://www.files-vendor.example/mailer/images/word.png";
            } else if (mimeType.indexOf("zip") != -1){
                urlString = "https://www.files-vendor.example/mailer/images/zip.png";
            }else if (mimeType.indexOf("text") != -1){
                urlString = "https://www.files-vendor.example/mailer/images/file.png";
            } else {
                urlString = "https://www.files-vendor.example/mailer/images/unknown.png";
            }
        }
        return urlString;
    }
    public static int getDrawableID(String filePath) {
        String tempPathmode = filePath.toLowerCase(Locale.getDefault());
        // The argument is a bare extension such as "pdf", not a full path. Results are cached in
        // the shared FileTypeMap: the named extensions are cached under the extension itself, but
        // every other extension is cached under its mime type. So a later lookup of such an
        // extension misses here and goes through MimeTypeMap again.
        HashMap<String,Integer> fileTypeMap = FileTypeMap.getFileTypeMap();
        if(fileTypeMap.containsKey(tempPathmode)) {
            return  fileTypeMap.get(tempPathmode);
        } else {
            int drawableFileModeType = R.drawable.jpeg_ft;
            if (tempPathmode.equals("exe")) {
                drawableFileModeType = R.drawable.exe_ft;
                fileTypeMap.put(tempPathmode, R.drawable.exe_ft);
            } else if (tempPathmode.equals("doc")
                    || tempPathmode.equals("docx")) {
                drawableFileModeType = R.drawable.word_ft;
                fileTypeMap.put(tempPathmode, R.drawable.word_ft);
            } else if (tempPathmode.equals("xls")
                    || tempPathmode.equals("xlsx")) {
                drawableFileModeType = R.drawable.excel_ft;
                fileTypeMap.put(tempPathmode, R.drawable.excel_ft);
            } else if (tempPathmode.equals("7z")
                    || tempPathmode.equals("rar")) {
                drawableFileModeType = R.drawable.zip_ft;
                fileTypeMap.put(tempPathmode, R.drawable.zip_ft);
            } else if (tempPathmode.equals("html")
                    || tempPathmode.equals("htm")) {
                drawableFileModeType = R.drawable.html_ft;
                fileTypeMap.put(tempPathmode, R.drawable.html_ft);
            } else if (tempPathmode.equals("dll")) {
                drawableFileModeType = R.drawable.dll_ft;
                fileTypeMap.put(tempPathmode, R.drawable.dll_ft);
            } else if (tempPathmode.equals("dmg")) {
                drawableFileModeType = R.drawable.dmg_ft;
                fileTypeMap.put(tempPathmode, R.drawable.dmg_ft);
            } else if (tempPathmode.equals("ppt")
                    || tempPathmode.equals("pptx")) {
                drawableFileModeType = R.drawable.ppt_ft;
                fileTypeMap.put(tempPathmode, R.drawable.ppt_ft);
            }else if (tempPathmode.equals("js") ||  tempPathmode.equals("php") || tempPathmode.equals("jsp")) {
                drawableFileModeType = R.drawable.script_ft;
                fileTypeMap.put(tempPathmode, R.drawable.script_ft);
            } else if (tempPathmode.equals("xml")) {
                drawableFileModeType = R.drawable.xml_ft;
                fileTypeMap.put(tempPathmode, R.drawable.xml_ft);
            }
            else if (tempPathmode.equals("apk")) {
                drawableFileModeType = R.drawable.app_ft;
                fileTypeMap.put(tempPathmode, R.drawable.app_ft);
            }   else if(tempPathmode.equalsIgnoreCase("AVCI") || tempPathmode.equalsIgnoreCase("HEIC")
                    || tempPathmode.equalsIgnoreCase("HEIF") || tempPathmode.equalsIgnoreCase("NEF")){
                // These extensions are cached with the default jpeg_ft icon, which
                // drawableFileModeType already holds.
                fileTypeMap.put(tempPathmode, R.drawable.jpeg_ft);
            } else {
                String mimeType = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(tempPathmode);
                // Checked before the null test so a cached null-key entry answers unknown
                // extensions. For example, "abc" with no mime type is stored under null as
                // unknownfile_ft.
                if(fileTypeMap.containsKey(mimeType)){
                    return  fileTypeMap.get(mimeType);
                }
                if (mimeType == null)
                    drawableFileModeType = R.drawable.unknownfile_ft;
                else {
                    // Order matters because the tests are substring matches; the first match wins.
                    // For example, "text/html" would reach "text" only after the earlier types
                    // fail.
                    if (mimeType.contains("image")) {
                        // images keep the default jpeg_ft icon
                    } else if (mimeType.contains("audio")) {
                        drawableFileModeType = R.drawable.music_ft;
                    } else if (mimeType.contains("video")) {
                        drawableFileModeType = R.drawable.mov_ft;
                    } else if (mimeType.contains("excel")) {
                        drawableFileModeType = R.drawable.excel_ft;
                    } else if (mimeType.contains("powerpoint")) {
                        drawableFileModeType = R.drawable.ppt_ft;
                    } else if (mimeType.contains("pdf")) {
                        drawableFileModeType = R.drawable.pdf_ft;
                    } else if (mimeType.contains("msword")) {
                        drawableFileModeType = R.drawable.word_ft;
                    } else if (mimeType.contains("zip")) {
                        drawableFileModeType = R.drawable.zip_ft;
                    } else if (mimeType.contains("text")) {
                        drawableFileModeType = R.drawable.file_ft;
                    } else {
                        drawableFileModeType = R.drawable.unknownfile_ft;
                    }
                }
                // cached by mime type; a missing mime type is cached under the null key
                fileTypeMap.put(mimeType, drawableFileModeType);
            }
            return drawableFileModeType;
        }
    }

    /**
     * Errors from the favourites table are swallowed, so the caller gets no signal that nothing
     * was deleted.
     */
    public static void deleteFileDataForFav(String filename, String fileSize, Context con, String isFileOrFolder){
        FavInfoDB favDB = new FavInfoDB(con);
        try
        {
            favDB.deleteFileTableData(filename, fileSize, isFileOrFolder);
        }
        catch(Exception e)
        {

        }
    }
    /**
     * Only "1" (case-insensitive) selects the sync database. Any other value uses FileInfoDB. A
     * null isSyncFile throws before the try. Returns null when the lookup fails.
     */
    public static HashMap<String, String> getFileDetails(String currentPath, String filename, Context con, String isSyncFile) {
        HashMap<String, String> filedetails = null;
        if (isSyncFile.equalsIgnoreCase("1")) {
            SyncFileInfoDB syncDB = new SyncFileInfoDB(con);
            try {
                filedetails = syncDB.getFileDetails(filename, currentPath);

            } catch (Exception e) {

            }
        } else {
            FileInfoDB fileDB = new FileInfoDB(con);
            try {
                filedetails = fileDB.getFileDetails(filename, currentPath);

            } catch (Exception e) {

            }
        }

        return filedetails;
    }

    /**
     * Returns null when the lookup throws.
     */
    public static HashMap<String, String> getFileDetailsFromSearch(String currentPath, String filename, Context con) {
        HashMap<String, String> filedetails = null;
        SearchInfoDB searchDB = new SearchInfoDB(con);
        try {
            filedetails = searchDB.getFileDetails(filename, currentPath);

        } catch (Exception e) {

        }
        return filedetails;
    }

    public static HashMap<String, String> getFileDetailsFromShare(String currentPath, String filename, Context con) {
        HashMap<String, String> filedetails = null;
        ShareInfoDB shareDB = new ShareInfoDB(con);
        try {
            filedetails = shareDB.getFileDetails(filename, currentPath);

        } catch (Exception e) {

        }
        return filedetails;
    }

    /**
     * Shortcut and offline details both read the same FavInfoDB table with the same arguments.
     */
    public static HashMap<String, String> getFileDetailsFromShortcut(String currentPath, String filename, Context con, String UDID) {
        HashMap<String, String> filedetails = null;
        FavInfoDB favDB = new FavInfoDB(con);
        try {
            filedetails = favDB.getFileDetails(filename, currentPath, UDID);

        } catch (Exception e) {

        }
        return filedetails;
    }
    public static HashMap<String, String> getFileDetailsFromOffline(String currentPath, String filename, Context con, String UDID) {
        HashMap<String, String> filedetails = null;
        FavInfoDB favDB = new FavInfoDB(con);
        try {
            filedetails = favDB.getFileDetails(filename, currentPath, UDID);

        } catch (Exception e) {

        }
        return filedetails;
    }


    /**
     * Matches the service's fully qualified class name. Returns false on any exception, and also
     * when the platform returns only a subset of running services.
     */
    public static boolean isMyServiceRunning(Context context, String activityClassname) {
        boolean serviceRunning = false;
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (activityClassname.equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {

        }
        return serviceRunning;
    }


    public static File doesFileExist(Context con, String path, String fileName) {
        File fileExists = null;

        File tempFile = Environment.getExternalStorageDirectory();
        String filePath = null;
        if (path.endsWith("/")) {
            // The cache layout is external storage/Android/data/<package>/files/temp + path +
            // /name/name. path is appended straight after "temp", so it is expected to start with
            // "/". For example, path "/docs" and "a.txt" give .../files/temp/docs/a.txt/a.txt. The
            // trailing-slash branch avoids a doubled slash.
            filePath = tempFile.getAbsolutePath() + "/Android/data/" + con.getPackageName() + "/files/temp" + path + fileName + "/" + fileName;
        } else {
            filePath = tempFile.getAbsolutePath() + "/Android/data/" + con.getPackageName() + "/files/temp" + path + "/" + fileName + "/" + fileName;
        }

        File file = new File(Utility.modifiedStringForLinuxSystem(filePath));
        // Returns null unless the file both exists and is readable.
        if (file.exists() && file.canRead()) {
            fileExists = file;
        }

        return fileExists;
    }

    /**
     * Same layout as doesFileExist, but under temp1. A sync file ("1", any case) is looked up
     * under /Sync/files/temp1 instead.
     */
    public static File doesFileExist1(Context con, String path, String fileName, String isSyncFile) {
        File fileExists = null;
        String filePath = null;


        File localPath = Environment.getExternalStorageDirectory();

        if (isSyncFile.equalsIgnoreCase("1")) {

            if (path.endsWith("/")) {
                filePath = localPath.getAbsolutePath() + "/Android/data/" + con.getPackageName() + "/Sync/files/temp1" + path + fileName + "/" + fileName;
            } else {
                filePath = localPath.getAbsolutePath() + "/Android/data/" + con.getPackageName() + "/Sync/files/temp1" + path + "/" + fileName + "/" + fileName;
            }
        } else {


            if (path.endsWith("/")) {
                filePath = localPath.getAbsolutePath() + "/Android/data/" + con.getPackageName() + "/files/temp1" + path + fileName + "/" + fileName;
            } else {
                filePath = localPath.getAbsolutePath() + "/Android/data/" + con.getPackageName() + "/files/temp1" + path + "/" + fileName + "/" + fileName;
            }
        }
        File file = new File(Utility.modifiedStringForLinuxSystem(filePath));
        if (file.exists() && file.canRead()) {
            fileExists = file;
        }

        return fileExists;
    }

    /**
     * Rebuilds the doesFileExist1 path, but lowercases both path and fileName, using the default
     * locale. Only a text/plain file has its MD5 stored. The single "md5valuefile" key is
     * overwritten on each call, and any failure while hashing stores "".
     */
    public static void savetoMD5Preference(Context con, String path, String fileName, String isSyncFile) {

        File tempFile = Environment.getExternalStorageDirectory();
        String filePath = null;
        if (isSyncFile.equalsIgnoreCase("1")) {
            if (path.endsWith("/")) {
                filePath = tempFile.getAbsolutePath() + "/Android/data/" + con.getPackageName() + "/Sync/files/temp1" + path.toLowerCase() + fileName.toLowerCase() + "/" + fileName.toLowerCase();
            } else {
                filePath = tempFile.getAbsolutePath() + "/Android/data/" + con.getPackageName() + "/Sync/files/temp1" + path.toLowerCase() + "/" + fileName.toLowerCase() + "/" + fileName.toLowerCase();
            }
        } else {

            if (path.endsWith("/")) {
                filePath = tempFile.getAbsolutePath() + "/Android/data/" + con.getPackageName() + "/files/temp1" + path.toLowerCase() + fileName.toLowerCase() + "/" + fileName.toLowerCase();
            } else {
                filePath = tempFile.getAbsolutePath() + "/Android/data/" + con.getPackageName() + "/files/temp1" + path.toLowerCase() + "/" + fileName.toLowerCase() + "/" + fileName.toLowerCase();
            }
        }
        // The mime type is derived from the full built path, not from a bare extension.
        String mimeType = Utility.getMimeTypeFromExtension(filePath);
        String md5Str = "";
        try {
            md5Str = Utility.getMd5FromFile(filePath);
        } catch (Exception e) {
            md5Str = "";
        }
        if (mimeType.equalsIgnoreCase("text/plain")) {
            SharedPreferences settings = con.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("md5valuefile", md5Str);
            editor.apply();

        }
    }

    public static void deleteFileFromCache(Context con, String path, String fileName) {

        File tempFile = Environment.getExternalStorageDirectory();
        String filePath = null;
        // Root is special-cased so "temp" + "/" does not become "temp/" before the "/" + fileName
        // below.
        if (path.equals("/")) {
            filePath = tempFile.getAbsolutePath() + "/Android/data/" + con.getPackageName() + "/files/temp";

        } else {
            filePath = tempFile.getAbsolutePath() + "/Android/data/" + con.getPackageName() + "/files/temp" + path;

        }


        filePath  =  Utility.modifiedStringForLinuxSystem(filePath);
        fileName =  Utility.modifiedStringForLinuxSystem(fileName);
        // This is the per-file folder, not the inner file, so deleteRecursive removes the folder
        // and its copy together.
        File file = new File(filePath + "/" + fileName);

        if (file.exists() && file.canRead()) {
            Utility.deleteRecursive(file);
        }


    }

    public static void changeFileFromCacheForRename(Context con, String path, String fileName, String newfileName) {

        File tempFile = Environment.getExternalStorageDirectory();
        String filePath = null;
        if (path.equals("/")) {
            filePath = tempFile.getAbsolutePath() + "/Android/data/" + con.getPackageName() + "/files/temp";

        } else {
            filePath = tempFile.getAbsolutePath() + "/Android/data/" + con.getPackageName() + "/files/temp" + path;

        }
        filePath  =  Utility.modifiedStringForLinuxSystem(filePath);
        fileName =  Utility.modifiedStringForLinuxSystem(fileName);
        newfileName =  Utility.modifiedStringForLinuxSystem(newfileName);
        // Each cached file lives in a folder named after itself. The inner file is renamed first,
        // while the outer folder still has the old name. Example: temp/docs/a.txt/a.txt becomes
        // temp/docs/a.txt/b.txt, then temp/docs/b.txt/b.txt. Reversing the steps would leave the
        // first path pointing at nothing.
        File file = new File(filePath + "/" + fileName + "/" + fileName);

        if (file.exists() && file.canRead()) {

            // The renameTo result is not checked, so the folder rename below runs either way.
            file.renameTo(new File(filePath + "/" + fileName + "/" + newfileName));
        }
        file = new File(filePath + "/" + fileName);
        if (file.exists() && file.canRead()) {

            file.renameTo(new File(filePath + "/" + newfileName));
        }


    }

}
