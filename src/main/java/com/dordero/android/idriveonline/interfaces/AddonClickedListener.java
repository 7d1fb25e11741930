/*
 * Single no-argument callback fired when an add-on item is clicked.
 */
package com.dordero.android.idriveonline.interfaces;

public interface AddonClickedListener {
    void onAddonItemClicked();
}
