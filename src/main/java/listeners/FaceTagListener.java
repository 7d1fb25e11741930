package listeners;

/**
 * Result of the face delete (same or different person) task.
 */
public interface FaceTagListener {

    default void onSameDifferentResult(String result) {
    }

    default void onFaceStatusUpdate(String result) {
    }

    default void onTagStatus(String result) {
    }
}
