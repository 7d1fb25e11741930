/*
 * Carries the details of one file chosen for sharing. Two instances are equal when their fileType
 * and filePath match; version, name and the other fields are ignored.
 */
package com.dordero.android.idriveonline.util;

public class ShareInfo {
    public String fileType;
    public String filePath;
    public String fileName;
    public String filehasThumb;
    public String fileVersion;
    public String link;
    /**
     * These keep "" when the five-argument constructor is used.
     */
    public String is_fromSync = "";
    public String deviceId = "";

    public ShareInfo(String filePath, String fileType, String fileName, String filehasThumb, String fileVersion) {
        this.fileType = fileType;
        this.filePath = filePath;
        this.fileName = fileName;
        this.filehasThumb = filehasThumb;
        this.fileVersion = fileVersion;
    }

    public ShareInfo(String filePath, String fileType, String fileName, String filehasThumb, String fileVersion, String is_fromSync, String deviceId) {
        this.fileType = fileType;
        this.filePath = filePath;
        this.fileName = fileName;
        this.filehasThumb = filehasThumb;
        this.fileVersion = fileVersion;
        this.is_fromSync = is_fromSync;
        this.deviceId = deviceId;
    }

    @Override
    public boolean equals(Object o) {
        // Casts without a type check and compares only type and path; both fields must be non-null
        // in the other object.
        ShareInfo oFileInfo = (ShareInfo) o;
        return oFileInfo.fileType.equals(fileType) && oFileInfo.filePath.equals(filePath);
    }
}
