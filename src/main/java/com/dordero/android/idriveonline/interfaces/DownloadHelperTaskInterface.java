/*
 * Single no-argument callback signalling that a download helper task has finished.
 */
package com.dordero.android.idriveonline.interfaces;

public interface DownloadHelperTaskInterface {

    void onDownloadHelperTaskCompleted();
}
