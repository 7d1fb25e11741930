package com.dordero.android.idriveonline;

public final class ResourceIds {
    /**
     * Both values are copied from R.ViewIds once, when the class loads.
     */
    public static final int firstResourceId;
    public static final int secondResourceId;

    static {
        firstResourceId = R.ViewIds.item_id;
        secondResourceId = R.ViewIds.item_name;
    }
}
