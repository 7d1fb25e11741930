package listeners;

/**
 * Clicks on a backup category row: the row, its action button and its cancel button.
 */
public interface CategoryClickListener2 {

    default void onCategoryTap(int category) {
    }

    default void onCategoryClick(int category) {
    }

    default void onCategoryAction(int category) {
    }

    default void onUploadCancel(int category) {
    }
}
