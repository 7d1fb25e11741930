/*
 * Single completion callback that delivers the upgrade URL string.
 */
package com.dordero.android.idriveonline.interfaces;

public interface UpgradeAccountInterface {
	
	public void onUpgradeAccountTaskCompleted(String upgradeUrl);

}
