/*
 * Callback pair: one receives the chosen option as an integer, the other signals cancellation.
 */
package com.dordero.android.idriveonline.interfaces;

public interface AutoCameraDialogInterface {

    void onOptionSelected(int optionSelected);

    void onDialogCancelled();
}
