/*
 * Asks for a name for a face and reports the naming task's result.
 */
package com.dordero.android.people.interfaces;

public interface FaceViewTagInterface {
    void addFaceName(String tag, String sourcePath, String filename);

    void addFaceNameTaskCompleted(String result, String tag, String sourcePath);
}
