/*
 * Reports face tag and photo task results, and signals that faces were inserted into the database.
 */
package com.dordero.android.people.interfaces;

import java.util.ArrayList;

public interface FaceViewTaskInterface {

    void onFaceTagTaskCompleted(String result, ArrayList<String> id);

    void onFaceViewPhotosTaskCompleted(boolean isCheckAll, String result, ArrayList<String> id);

    void onFaceInstertionIntoDB();
}
