/*
 * Callback pair reporting star update success or failure with response and parameters.
 */
package com.dordero.android.idriveonline.util;

public interface UpdateStarInterface {
    void onSuccess(String response , String starParams[]);
    void onFailure(String response, String starParams[]);
}
