/*
 * Holds one file's name, path and id, plus a sync flag, capture date and device id, with identity
 * based only on id, name and path.
 */
package com.dordero.android.idriveonline.util;

/**
 * Storing important file information, file name, file path and file ID.
 *
 */
public class FileInfo {

  public String filename;
  public String filepath;
  public String fileID;
  /**
   * Defaults kept by the three-argument constructor: sync flag "0", capture date "0", empty device
   * id.
   */
  public String is_fromSync = "0";
  public String capturedate = "0";
  public String deviceID = "";

  public FileInfo(String name, String path, String id) {
    this.filename = name;
    this.filepath = path;
    this.fileID = id;
  }

  public FileInfo(String name, String path, String id, String is_fromSyncFiles, String deviceId) {
    this.filename = name;
    this.filepath = path;
    this.fileID = id;
    is_fromSync = is_fromSyncFiles;
    this.deviceID = deviceId;
  }

  public FileInfo(String name, String path, String id, String is_fromSyncFiles, String captDate, String deviceId) {
    this.filename = name;
    this.filepath = path;
    this.fileID = id;
    is_fromSync = is_fromSyncFiles;
    this.capturedate = captDate;
    this.deviceID = deviceId;
  }

  /**
   * Two entries match when id, name and path are all equal; sync flag, capture date and device id
   * are ignored.
   */
  @Override
  public boolean equals(final Object obj) {
    boolean match = false;
    FileInfo check = (FileInfo) obj;
    match =
        (check.fileID.equals(this.fileID) && check.filename.equals(this.filename) && check.filepath.equals(this.filepath));

    return match;
  }

  /**
   * Hashes the same three fields equals compares, so equal entries hash alike in sets and maps.
   */
  @Override
  public int hashCode() {
    return java.util.Arrays.hashCode(new Object[] {fileID, filename, filepath});
  }
}
