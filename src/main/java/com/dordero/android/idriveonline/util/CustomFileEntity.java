/*
 * Reports upload progress: writeTo wraps the destination stream in a CountingOutputStream, and
 * every write on it passes a running byte total to the ProgressListener. That total starts from
 * the availableBytes given to the constructor rather than from zero.
 */
package com.dordero.android.idriveonline.util;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Simple extension for the {@link FileEntity} class which adds an additional methods 
 * in order to track the number of bytes transferred to the server.
 */
public class CustomFileEntity extends FileEntity {
    
    private final ProgressListener listener;
    /**
     * Offset added to every reported total.
     */
    private final long  uploadedBytes;

    public CustomFileEntity(File file, long availableBytes, String contentType, final ProgressListener listener) {
        super(file, availableBytes, contentType);
        this.listener = listener;
        this.uploadedBytes = availableBytes;
    }

    @Override
    public void writeTo(final OutputStream outStream) throws IOException {
        super.writeTo(new CountingOutputStream(outStream,this.listener,this.uploadedBytes));
    }

    public static interface ProgressListener {
        void transferred(long num);
    }
    
    public static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private final long uploadedBytes;
        private long transferred;

        public CountingOutputStream(final OutputStream out, final ProgressListener listener,final long uploadedBytes) {
            super(out);
            this.listener = listener;
            this.transferred = 0;
            this.uploadedBytes =uploadedBytes;
        }

        /**
         * Overridden because FilterOutputStream's array write sends each byte through write(int);
         * this override forwards the whole chunk in one call and reports progress once per chunk.
         */
        public void write(byte[] buffer, int offset, int length) throws IOException {
            out.write(buffer, offset, length);
            this.transferred += length;
            // The total is cumulative: with uploadedBytes 1000, two writes of 4096 bytes report
            // 5096 and then 9192.
            this.listener.transferred(this.transferred+this.uploadedBytes);
        }

        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            this.transferred++;
            this.listener.transferred(this.transferred+this.uploadedBytes);
        }
    }
}
