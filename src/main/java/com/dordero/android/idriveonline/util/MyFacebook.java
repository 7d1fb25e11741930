/*
 * Declares an empty public class with no fields or methods.
 */
package com.dordero.android.idriveonline.util;

public class MyFacebook {

}
