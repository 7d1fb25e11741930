package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The purpose of introducing <code>AppLogger</code> is to have a
 * globally accessible (from all over the application logic) class for
 * logging events that occur in the application for debugging / FFDC purpose.
 * <p/>
 * To log anything from anywhere use
 * <code>AppLogger.log(Context, msg-to-be-logged);</code>
 * <p/>
 * The logging is done in <code>idrive_log.txt</code> file. Viewing the
 * log -> printLogFile(Context) to view the file on LogCat or
 * <code>getLogFile(Context)</code> to get a reference to the log file.
 */
public class AppLogger {
    private static String TAG = "AppLogger";
    private static PackageInfo pInfo;

    /**
     * @param ctxt    Context from where the logger is being called.
     * @param logMsg  Message to be logged.
     */
    public static void log(Context ctxt, String logMsg) {
        // Every failure is caught and printed, so a log call never throws to its caller.
        try {
            // Directory and File names
            Context context = ctxt;
            File dir = context.getFilesDir();
            File subDir = new File(dir, "Applogger");

            if (!subDir.exists()) {
                subDir.mkdir();
            }

            File logFile = new File(subDir, "idrive_log.txt");
            // Size in whole megabytes, using integer division. A 5.9 MB file gives 5, so the file
            // is deleted only once it reaches 6 MB (6 × 1048576 bytes).
            long fileSize = logFile.length() / (1024 * 1024);
            try {
                // pInfo is static. If the lookup fails, the value from an earlier call stays in
                // use.
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            try {
                if (logFile.exists()) {
                    if (fileSize > 5) {
                        logFile.delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // A new file, whether from a first run or just after deletion, gets the version header
            // before any entry.
            if (!logFile.exists()) {
                try {
                    String version = pInfo.versionName;
                    // If the file appeared since the check above, this message is dropped rather
                    // than written under a second header.
                    if (!logFile.createNewFile()) {
                        return;
                    }
                    BufferedWriter writer;
                    // Opened in append mode, so the header goes at the start of the empty file.
                    writer = new BufferedWriter(new FileWriter(logFile, true));
                    writer.append("IDrive Version").append(" : ").append(version);
                    writer.newLine();
                    writer.append("-----------------------");
                    writer.newLine();
                    writer.newLine();
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Actual logging
            if (logFile.exists()) {
                try {
                    BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true));

                    Date date = null;
                    String currentDateTimeString;
                    // Stays "@" if the timestamp cannot be formatted, so the entry is still
                    // written.
                    currentDateTimeString = "@";
                    try {
                        date = new java.util.Date();
                        // Day name, date, 24-hour time and zone, followed by " : " and the
                        // message.
                        currentDateTimeString = new SimpleDateFormat("E yyyy/MM/dd HH:mm:ss zzz").format(date);
                    } catch (AssertionError ae) {
                        ae.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    writer.append(currentDateTimeString).append(" : ").append(logMsg);
                    writer.newLine();
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    // ignore
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Print the the contents of the log file.
     *
     * @param ctx Context for file access.
     */
    public static void printLogFile(Context ctx) {
        // Dumps the whole log as one error-level LogCat entry. A missing file is ignored.
        InputStream inSt = null;
        File afile = getLogFile(ctx);
        try {
            inSt = new FileInputStream(afile);
            if (inSt != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inSt);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    // readLine strips line breaks, so the lines are joined with no separator.
                    stringBuilder.append(receiveString);
                }

                inSt.close();
                String ret = stringBuilder.toString();
                Log.e(TAG, ret);
            }
        } catch (java.io.FileNotFoundException e) {
            // that's OK, we probably haven't created it yet
        } catch (IOException e) {

        }
    }

    /**
     * Provides a reference to the logger file that the application is using for logging.
     *
     * @param ctxt Context from the caller, for file access.
     * @return A reference to the file, created if it did not exist.
     */
    public static File getLogFile(Context ctxt) {
        // Returns the file, creating it empty if it is absent. A file created here gets no version
        // header.
        Context context = ctxt;
        File dir = context.getFilesDir();
        File subDir = new File(dir, "Applogger");

        if (!subDir.exists()) {
            subDir.mkdir();
        }
        File logFile = new File(subDir, "idrive_log.txt");

        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        return logFile;
    }

    /**
     * Appends a version header, but only to a log file that already exists. The leading blank line
     * separates it from earlier entries.
     */
    public static void writeNewVersionToLogFile(Context ctxt) {
        try {
            // Directory and File names
            Context context = ctxt;
            File dir = context.getFilesDir();
            File subDir = new File(dir, "Applogger");

            if (!subDir.exists()) {
                subDir.mkdir();
            }

            File logFile = new File(subDir, "idrive_log.txt");
            try {
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (logFile.exists()) {
                        /* version */
                String version = pInfo.versionName;

                BufferedWriter writer;
                writer = new BufferedWriter(new FileWriter(logFile, true));
                writer.newLine();
                writer.append("IDrive Version").append(" : ").append(version);
                writer.newLine();
                writer.append("-----------------------");
                writer.newLine();
                writer.newLine();
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
