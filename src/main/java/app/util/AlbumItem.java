package app.util;

import com.dordero.android.idriveonline.util.BucketItem;

/**
 * An album (folder) of device media as the album lists show it: name, item count (as text), path
 * and id. The fields and their meaning are those of BucketItem; this class gives them the names
 * the album adapters use.
 */
public class AlbumItem extends BucketItem {

    public AlbumItem(String name, String count, String path, long id) {
        super(name, count, path, id);
    }

    public String getName() {
        return getBucketName();
    }

    public String getPath() {
        return getBucketPath();
    }

    public String getCount() {
        return getImageCount();
    }

    public long getId() {
        return getBucketId();
    }
}
