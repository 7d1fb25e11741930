package listeners;

/**
 * Cancels the upload of a backup category once the user confirms.
 */
public interface CategoryListener {

    default void cancelSelectedCategory2(int category) {
        cancelCategoryUpload(category);
    }

    void cancelCategoryUpload(int category);
}
