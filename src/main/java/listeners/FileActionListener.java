package listeners;

import android.content.Context;

/**
 * Actions chosen in the file dialog on a device folder: nickname, delete, reset id, share.
 */
public interface FileActionListener {

    default void editNickname(String name, String deviceId) {
    }

    default void onRenameClicked(String name, String deviceId) {
    }

    default void deleteItem(Context context, String name, String deviceId, String deviceType) {
        onDeduplicateNormalClicked(context, name, deviceId, deviceType);
    }

    default void onDeduplicateNormalClicked(Context context, String name, String deviceId, String deviceType) {
    }

    default void resetDeviceId(String name, String deviceId) {
    }

    default void onNicknameClicked(String name, String deviceId) {
    }

    default void shareItem(String name) {
    }

    default void onDedupClicked(String name) {
    }
}
