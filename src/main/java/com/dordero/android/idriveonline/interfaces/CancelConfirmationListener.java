package com.dordero.android.idriveonline.interfaces;

/**
 * This has one abstract method, so it can be supplied as a lambda.
 */
public interface CancelConfirmationListener {
    /**
     * notifier for Fragment about user clicked Item  at given position
     * @param position refers to the Selected item position in the list
     */
    void cancelSelectedCategory(int position);
}
