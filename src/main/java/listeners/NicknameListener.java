package listeners;

/**
 * Device nickname change: the dialog asks for it, the nickname task reports the result.
 */
public interface NicknameListener {

    default void saveNickname(String oldName, String oldNameCheck, String nickName, String deviceId) {
    }

    default void updateNickName(String deviceId, String prevName, String nickName, String phoneState) {
    }

    default void addNickName(String nickName, String folderPath, String deviceId) {
    }

    default void onNicknameUpdated(String oldReference, String nickName, String result) {
    }

    default void addNickNameTaskCompleted(String result, String nickName, String oldNickName) {
    }
}
