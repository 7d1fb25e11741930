package app.util;

import android.content.Context;

import com.dordero.android.idriveonline.util.MusicProcessingHandler;

/**
 * The music pass of the backup under the names app.util.UploadCategoriesHandler uses:
 * MusicProcessingHandler does the scan, search and queueing; release() frees its observer and
 * thread.
 */
public class MusicBackup extends MusicProcessingHandler {

    public MusicBackup(Context context) {
        super(context);
    }

    public void release() {
        handleLoadersCleanup();
    }
}
