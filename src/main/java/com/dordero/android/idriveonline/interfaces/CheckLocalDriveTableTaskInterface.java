/*
 * Completion callback with two overloads: one delivers lists of folder names and folder paths, the
 * other a list of result files plus a boolean flag.
 */
package com.dordero.android.idriveonline.interfaces;

import java.util.ArrayList;

public interface CheckLocalDriveTableTaskInterface {
    void onCheckLocalDriveTableTaskCompleted(ArrayList<String> folderNames, ArrayList<String> folderPaths);
    void onCheckLocalDriveTableTaskCompleted(ArrayList<String> resultFiles, boolean toPhoneCamera);
}
