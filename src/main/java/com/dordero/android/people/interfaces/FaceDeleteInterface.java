/*
 * Reports a face-delete result together with its tag and source path.
 */
package com.dordero.android.people.interfaces;

public interface FaceDeleteInterface {
    void onTaskFaceDeleteCompleted(String result, String tag, String sourcepath);
}
