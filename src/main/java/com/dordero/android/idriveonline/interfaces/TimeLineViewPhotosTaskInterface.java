/*
 * Two no-argument callbacks: one for photo insertion into the database, one for completion of the
 * timeline task.
 */
package com.dordero.android.idriveonline.interfaces;

public interface TimeLineViewPhotosTaskInterface {
    void onPhotosInstertionIntoDB();
    void onTimeLineViewPhotosTaskCompleted();
}
