package listeners;

/**
 * Device folder deletion: the dialog asks for it, the delete task reports the result.
 */
public interface DeleteListener {

    default void deleteDevice(String deviceName, String deviceId, String deviceType) {
    }

    default void onDeleteCompleted(String result, String target, String type) {
    }
}
