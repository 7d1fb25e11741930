/*
 * Holds one upload's ID, authorisation string and progress value.
 */
package com.dordero.android.idriveonline.util;

public class UploadStatus {
    public String uploadID;
    public String uploadAuth;
    public int progress;
}
