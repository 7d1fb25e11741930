/*
 * Menu-selection callbacks for delete, share, reset and nickname options, each receiving the
 * values its handler needs, such as a path, a name or a device id.
 */
package com.dordero.android.idriveonline.interfaces;

public interface NickNameMenuInterface {
    void onDeleteMenuOptionSelected(String path, String name, String nickName);
    void onShareMenuOptionSelected(String fromWhere);
    void onResetOptionSelected(String path, String deviceId);
    void onNickNameMenuOptionSelected(String deviceId, String deviceName);
}
