/*
 * Pairs a folder-deletion request by id, name and path with a completion callback that echoes the
 * name and path next to the result.
 */
package com.dordero.android.idriveonline.interfaces;

public interface DeleteDeviceFolderInterface {
    void deleteDeviceFolder(String id, String folderName, String folderPath);
    void onDeleteDeviceFolderTaskCompleted(String result, String folderName, String folderPath);
}
