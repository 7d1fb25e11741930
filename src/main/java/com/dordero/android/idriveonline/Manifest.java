/*
 * Exposes the app-specific cloud-to-device messaging permission name as a constant string.
 */
package com.dordero.android.idriveonline;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dordero.android.idriveonline.permission.C2D_MESSAGE";
    }
}
