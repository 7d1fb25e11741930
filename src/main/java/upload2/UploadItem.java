/*
 * Holds eight string fields describing one upload, set once through the constructor and read back
 * through getters. With no setters, an instance does not change after construction. UploadTask
 * derives a file name from the file path and passes the path and parent id along when it reports
 * the upload's status.
 */
package upload2;

public class UploadItem {

    /**
     * The constructor stores every argument as given, with no null or format checks.
     */
    private String uploadId, filePath, parentId, contentType, version, displayName, remotePath, status;

    public UploadItem(String uploadId,
                      String filePath,
                      String parentId,
                      String contentType,
                      String version,
                      String displayName,
                      String remotePath,
                      String status) {

        this.uploadId = uploadId;
        this.filePath = filePath;
        this.parentId = parentId;
        this.contentType = contentType;
        this.version = version;
        this.displayName = displayName;
        this.remotePath = remotePath;
        this.status = status;

    }


    public String getDisplayName() {
        return displayName;
    }

    public String getStatus() {
        return status;
    }

    public String getParentId() {
        return parentId;
    }

    public String getUploadId() {
        return uploadId;
    }

    public String getVersion() {
        return version;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getContentType() {
        return contentType;
    }
}
