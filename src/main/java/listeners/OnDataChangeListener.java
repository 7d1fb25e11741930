package listeners;

/**
 * Changes of the backup category list: the add-on row was clicked, or the list is to be reloaded.
 */
public interface OnDataChangeListener {

    default void onAddonLayoutClick() {
    }

    void onRefresh();
}
