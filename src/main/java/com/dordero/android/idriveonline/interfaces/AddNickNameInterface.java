/*
 * Callback contract in which one method requests a nickname change for an item and the other
 * reports its result.
 */
package com.dordero.android.idriveonline.interfaces;

public interface AddNickNameInterface {
    void addNickName(String itemName, String nickName, String itemType, String fromWhere);
    void addNickNameTaskCompleted(String result, String fromWhere, String itemName);
}
