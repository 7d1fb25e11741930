package com.dordero.android.idriveonline;

public final class ResourceIds {
    /**
     * Both values are copied from R.id once, when the class loads.
     */
    public static final int firstResourceId;
    public static final int secondResourceId;

    static {
        firstResourceId = R.id.item_id;
        secondResourceId = R.id.item_name;
    }
}
