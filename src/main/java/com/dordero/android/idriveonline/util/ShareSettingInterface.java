package com.dordero.android.idriveonline.util;

/**
 * Told when the share settings dialog (CoverflowDialogFragment) closes, with whether the link
 * lets people view the file ("YES"/"NO") and the password set for it ("" when none).
 */
public interface ShareSettingInterface {
	void onShareSettingDilaogClosed(String canView, String password);
}
