/*
 * Appends timestamped lines to a text file in the app's private files directory and creates the
 * log folder when it is missing. appendLog deletes the file once it reaches 26 MB. It then
 * recreates the file with a version header read from the package manager and appends "date :
 * text". writeLogHeader adds the same header block to a file that already exists. log and initLog
 * only forward to those two methods. Both methods refresh the shared static packageInfo on every
 * call.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The methods write to files/Applogger/idrive_log.txt. Failures are printed and never thrown to
 * the caller.
 */
public class AppLogger {
    /**
     * Holds the result of the latest lookup; if a lookup fails, the value from an earlier call
     * stays in use.
     */
    private static PackageInfo packageInfo;

    public static void appendLog(Context context, String text){

        try{       	
        	File baseDir = context.getFilesDir();
        	File logDir = new File(baseDir,"Applogger");
        	if (!logDir.exists()) {
        		logDir.mkdir();
        	}
        	File logFile = new File(logDir,"idrive_log.txt");
        	// Integer division floors the size, so a 27,000,000-byte file gives 25 and is kept;
        	// deletion starts at 27,262,976 bytes (26 × 1,048,576).
        	long sizeInMb = logFile.length()/(1024*1024);
            try {
            	packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
            	e.printStackTrace();
            }
            
            try {
            	if (logFile.exists()) {
            		if(sizeInMb >= 26)
                		logFile.delete();
            	}
            }catch(Exception e) {
    			e.printStackTrace();
    		}
            // This branch also runs right after a rotation, so a new or just-deleted file begins
            // with the version header.
            if (!logFile.exists())
            {
                try
                {
                	String appVersion = packageInfo.versionName;
                    int appVersionCode = packageInfo.versionCode;
                	boolean log = logFile.createNewFile();
                    // createNewFile returns false when the file already exists, and this entry is
                    // then dropped instead of written.
                    if(!log) return;
                	BufferedWriter appLogInitWriter = new BufferedWriter(new FileWriter(logFile, true)); 
            		appLogInitWriter.append("Cloudbox Version").append(" : ").append(appVersion).append("(").append(String.valueOf(appVersionCode)).append(")");
            		appLogInitWriter.newLine();
            		appLogInitWriter.append("-----------------------");
            		appLogInitWriter.newLine();
            		appLogInitWriter.newLine();
            		appLogInitWriter.close();
                }
                catch (IOException e12){
                	e12.printStackTrace();
                }
            }
            // If creating the file failed, nothing is written for this call.
            if(!logFile.exists()) return;
            // append to the existing log file
            try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
                
            	// "@" stays as the timestamp if formatting throws; SimpleDateFormat is not
            	// thread-safe, so a new instance is built on each call.
            	String stringDate = "@";
            	try {
            		Date date = new Date();
            		SimpleDateFormat formatter = new SimpleDateFormat("E yyyy/MM/dd HH:mm:ss zzz");
            		stringDate = formatter.format(date);
            	}catch(AssertionError | Exception e) {
            		e.printStackTrace();
            	}
            	
            	buf.append(stringDate).append(" : ").append(text); 
                buf.newLine();
                buf.close();
            }
            catch (IOException e1){
            	e1.printStackTrace();
            }
            catch (Exception e1){
            }
        }
        catch(Exception e){
        	e.printStackTrace();
        }
        
    }
    
    /** The name some callers use for appendLog. */
    public static void log(Context context, String text){
        appendLog(context, text);
    }

    /** The name some callers use for writeLogHeader. */
    public static void initLog(Context context){
        writeLogHeader(context);
    }

    public static void writeLogHeader(Context context){


        try{       	
        	File baseDir = context.getFilesDir();
        	File logDir = new File(baseDir,"Applogger");
        	if (!logDir.exists())
        	{ 
        		logDir.mkdir();
        	}
        	File logFile = new File(logDir,"idrive_log.txt");
        	
            try {
            	packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
            	e.printStackTrace();
            }
            
            // Nothing is written when the file is missing; the leading blank line separates the
            // header from the previous entry.
            if (logFile.exists()) {
                String appVersion = packageInfo.versionName;
                int appVersionCode = packageInfo.versionCode;
                
            	BufferedWriter appLogInitWriter = new BufferedWriter(new FileWriter(logFile, true)); 
        		appLogInitWriter.newLine();
            	appLogInitWriter.append("Cloudbox Version").append(" : ").append(appVersion).append("(").append(String.valueOf(appVersionCode)).append(")");
        		appLogInitWriter.newLine();
        		appLogInitWriter.append("-----------------------");
        		appLogInitWriter.newLine();
        		appLogInitWriter.newLine();
        		appLogInitWriter.close();
        	}
        }catch(IOException e){
        	e.printStackTrace();
        }
    }
}
