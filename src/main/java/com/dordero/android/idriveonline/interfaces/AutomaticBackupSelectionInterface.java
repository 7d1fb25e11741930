/*
 * Callbacks that receive a list position for either an item click or a checkbox click.
 */
package com.dordero.android.idriveonline.interfaces;

public interface AutomaticBackupSelectionInterface {

    void onItemClickListener(int position);

    void onCheckboxClickListener(int position);
}
