package com.dordero.android.idriveonline.util;

/**
 * The name the original-generation files use for the app's MD5 helper (app.util.Md5Util):
 * MD5.md5(s) is Md5Util.md5(s).
 */
public class MD5 extends app.util.Md5Util {
}
