/*
 * Reports the result string of a face-merge operation.
 */
package com.dordero.android.people.interfaces;

public interface FaceMergeInterFace {
    void onTaskFaceMergeCompleted(String result);
}
