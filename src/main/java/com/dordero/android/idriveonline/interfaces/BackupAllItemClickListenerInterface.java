package com.dordero.android.idriveonline.interfaces;

/**
 * Receives the user actions (item, checkbox and cancel clicks) on the automatic backup list.
 */
public interface BackupAllItemClickListenerInterface {

    void onItemClickListener(int clickedPosition);

    void onCheckboxClickListener(int clickedPosition);

    /**
     * Cancel clicks are keyed by the same list position as item clicks.
     */
    void onCancelClickListener(int clickedPosition);

}
