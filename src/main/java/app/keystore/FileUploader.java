package app.keystore;

import rd.w_2;

import vd.d_2;

/**
 * Implementations receive the whole file in memory as content, not as a stream.
 */
public interface FileUploader {
    Object upload(String name,
                  String removePath,
                  byte[] content,
                  d_2<? super w_2> continuation);
}
