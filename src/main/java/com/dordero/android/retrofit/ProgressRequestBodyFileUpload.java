/*
 * Streams a file as an OkHttp request body in fixed-size chunks and reports the running byte count
 * to a callback after each chunk is written. Before every chunk it asks Utility whether Wi-Fi or
 * data-plan upload is allowed and whether the battery is low, and stops writing if either check
 * fails. The media type and declared length come from the constructor arguments and the file's
 * current size.
 */
package com.dordero.android.retrofit;

import android.content.Context;

import com.dordero.android.idriveonline.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

/**
 * File request body that reports upload progress.
 */
public class ProgressRequestBodyFileUpload extends RequestBody {
    /**
     * Progress fires once per chunk, so a 20000-byte file reports 8192, 16384 and then 20000.
     */
    private static final int UPLOAD_PROGRESS_BUFFER_SIZE = 8192;
    private File mFile;
    private UploadFileProgressCallbacks mListener;
    private Context context;
    private String content_type;

    public interface UploadFileProgressCallbacks {
        public void onProgressUpdate(long uploaded, long total);
    }

    /**
     * The listener is called on every written chunk without a null check, so it must be non-null.
     */
    ProgressRequestBodyFileUpload(Context mContext, File mFile, String content_type, UploadFileProgressCallbacks mListener) {
        this.context = mContext;
        this.content_type = content_type;
        this.mFile = mFile;
        this.mListener = mListener;
    }

    @Override
    public MediaType contentType() {
        // OkHttp's parse returns null for a string that is not a valid media type.
        return MediaType.parse(content_type);
    }

    @Override
    public long contentLength() throws IOException {
        // The size is read from disk on each call; writeTo reads it again for its total.
        return mFile.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long fileLength = mFile.length();
        byte[] buffer = new byte[UPLOAD_PROGRESS_BUFFER_SIZE];
        FileInputStream in = new FileInputStream(mFile);
        long uploaded = 0;
        try {
            int read;
            boolean condition = false;
            // Stop uploading when the allowed network is gone or the battery is low
            while ((read = in.read(buffer)) != -1) {
                // Reset on every pass so the battery check applies to each chunk on its own.
                condition = false;
                // When the checks fail, the loop breaks and writeTo returns normally with only the
                // chunks already sent.
                if (Utility.isCurrentlyUsingWifi(context) || Utility.shouldUploadInDataPlan(context)) {

                    if (Utility.isBatteryLow(context)) {
                        condition = true;
                    }

                    if (condition == false) {
                        uploaded += read;
                        try {
                            sink.write(buffer, 0, read);
                            mListener.onProgressUpdate(uploaded, fileLength);
                        } catch (Exception ex) {
                            throw ex;
                        }
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            // Read and write errors are logged and passed on to the caller.
            e.printStackTrace();
            // Unchecked exceptions are wrapped so the method still throws only IOException.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        } finally {
            // Runs on every exit path, including the early breaks.
            in.close();
        }
    }
}
