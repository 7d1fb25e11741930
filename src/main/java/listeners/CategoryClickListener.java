package listeners;

/**
 * Click on a backup category of the category list.
 */
public interface CategoryClickListener extends CategoryClickListener2 {

    default void onCategoryClicked(int category) {
        onCategoryClick(category);
    }
}
