package com.dordero.android.idriveonline.util;

/**
 * Class to show the selected item(file/folder) type and is it multiple selection
 *  or single selection
 */
public class SelectionDescription {

    public String itemType;

    public boolean isMultiple;
}
