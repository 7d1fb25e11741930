/*
 * Checked exception that carries only a message, passed on to Exception.
 */
package com.dordero.android.idriveonline.util;

public class ManualAcraException extends Exception {

	public ManualAcraException(String msg) {
		super(msg);
	}

}
