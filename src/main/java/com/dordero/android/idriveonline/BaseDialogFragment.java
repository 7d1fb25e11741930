package com.dordero.android.idriveonline;

/**
 * Base of the newer dialog fragments: {@link IDriveDialogFragment} under the name they extend.
 */
public class BaseDialogFragment extends IDriveDialogFragment {
}
