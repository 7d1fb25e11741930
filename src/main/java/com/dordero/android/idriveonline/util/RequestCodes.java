package com.dordero.android.idriveonline.util;

/**
 * Kinds of request a ShareRequestTask sends.
 */
public class RequestCodes {

	/** Share items with collaborators by e-mail (GenerateShare_evs_collab). */
	public static final int SHARE = 1;

	private RequestCodes() {
	}
}
