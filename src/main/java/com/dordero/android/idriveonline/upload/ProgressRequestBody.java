/*
 * Streams a file as an OkHttp request body of type application/octet-stream and reports upload
 * progress as it goes. writeTo copies the file into the sink in 8192-byte chunks, and after each
 * chunk passes the bytes written so far and the total length to the callback. The total length is
 * the file's size on disk, read again on each call.
 */
package com.dordero.android.idriveonline.upload;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class ProgressRequestBody extends RequestBody {

	public interface ProgressCallback {
		public void onProgress(long progress, long max);
	}

	@SuppressWarnings("unused")
	private static final String LOG_TAG = "ProgressRequestBody";
    private static final int UPLOAD_PROGRESS_BUFFER_SIZE = 8192;

	private ProgressCallback mListener;
	private File file;
	
	public static class UploadInfo {
        public Uri contentUri;
        public long contentLength;

    }

	public ProgressRequestBody(File fileObject, ProgressCallback proListener) {
		file = fileObject;
		mListener = proListener;
	}

	@Override
	public MediaType contentType() {
		return MediaType.parse("application/octet-stream");
	}

	@Override
	public void writeTo(final BufferedSink sink) throws IOException {
		final long fileLength = contentLength();
		long uploaded = 0;
		final byte[] buffer = new byte[UPLOAD_PROGRESS_BUFFER_SIZE];
		InputStream mInputStream = new FileInputStream(file);
		try {
			int read;
			while ((read = mInputStream.read(buffer)) != -1) {
				uploaded += read;
				sink.write(buffer,0,read);
				mListener.onProgress(uploaded, fileLength);
				}
		} finally {
			mInputStream.close();
		}
		
	}

	@Override
	public long contentLength() throws IOException {
		return file.length();
	}
}
