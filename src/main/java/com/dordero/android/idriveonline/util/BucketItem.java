package com.dordero.android.idriveonline.util;

/**
 * BucketItem holds the bucket name, mediafile count and bucketpath for gallery folder list
 */
public class BucketItem {

    /**
     * Defaults to "" but the constructor overwrites every field with its argument, null included.
     */
    private String bucketName = "";
    /**
     * Kept as text and shown as-is inside parentheses.
     */
    private String imageCount = "";
    /**
     * The adapter takes this path's parent folder name and passes the path on when a row is
     * tapped.
     */
    private String bucketPath = "";
    private long bucketId;

    /**
     * @param buckname  Bucket name
     * @param buckCount Media file count
     * @param buckPath  Bucket path
     * @param buckId    Bucket ID
     */
    public BucketItem(String buckname, String buckCount, String buckPath, long buckId) {
        bucketName = buckname;
        imageCount = buckCount;
        bucketPath = buckPath;
        bucketId = buckId;

    }

    /**
     * @return Buket name(folder name)
     */
    public String getBucketName() {
        return bucketName;
    }

    public String getBucketPath() {
        return bucketPath;
    }

    public String getImageCount() {
        return imageCount;
    }

    public long getBucketId() {
        return bucketId;
    }
}
