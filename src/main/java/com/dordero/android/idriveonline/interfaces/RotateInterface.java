/*
 * Two no-argument triggers for left and right rotation, plus a completion callback carrying the
 * file's path, name, type, property id and direction.
 */
package com.dordero.android.idriveonline.interfaces;

public interface RotateInterface {
    void rotateLeft();
    void rotateRight();
    void onRotateImageTaskCompleted(String filePath, String fileName, String fileType, String filePropertyID, String rotationDirection);
}
