/*
 * Holds one menu row's title and icon resource id, set in the constructor and exposed only through
 * getters.
 */
package com.dordero.android.idriveonline;

public class MenuItem2 {

    private String title;
    private int iconRes;

    public int getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }


    public MenuItem2(String title, int iconRes) {
        super();
        this.title = title;
        this.iconRes = iconRes;
    }

}
