/*
 * Declares an empty class with no fields or methods.
 */
package com.dordero.android.idriveonline.UploadUtility;

public class UploadResponseHandlingExecutor {

}
