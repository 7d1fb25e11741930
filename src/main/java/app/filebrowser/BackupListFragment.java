package app.filebrowser;

import android.os.Bundle;

import com.dordero.android.idriveonline.fragments.PagerFragmentNew;
import com.dordero.android.idriveonline.fragments.PagerFragmentOtherFiles;

/**
 * The full-screen photo and video pager (PagerFragmentNew) under the name the app.* screens use
 * for it (PagerActivityNew, SearchListActivity, ShareListActivity and the dialogs they open).
 * <p>
 * Its hosts name the pager's callbacks differently, screen by screen. Every host interface below
 * is therefore a PagerHost: the pager's own callbacks lead, by default methods, to each spelling
 * in turn, so a host overrides the one spelling it uses and the pager reaches it.
 */
public class BackupListFragment extends PagerFragmentNew {

    /** Name of the file the pager shows, for the download progress dialog. */
    public String titleText = "";

    public static BackupListFragment newInstance(Bundle args) {
        BackupListFragment fragment = new BackupListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setUpViewsForPager(String strFileName, int count, String refFolder) {
        super.setUpViewsForPager(strFileName, count, refFolder);
        titleText = this.strFileName;
    }

    /** A pager has no folder levels to climb: back leaves it once no download runs. */
    public boolean isAtRoot() {
        return true;
    }

    /** Deletes the file shown (confirmed in the delete dialog). */
    public void deleteSelectedItems() {
        multipleDelete();
    }

    /** Answer of the cancel-restore dialog. */
    public void cancelRestore() {
        save();
    }

    /**
     * The list (or its host) reloads its rows after the pager changed a file. Lists name it
     * onDataChanged, hosts onRefreshRequested or onRefreshNeeded.
     */
    public interface ItemsListener extends PagerFragmentNew.UpdateListAdapterInterface,
            PagerFragmentOtherFiles.UpdateListAdapterInterface {
        @Override
        default void updateListAdapter() {
            onDataChanged();
        }

        default void onDataChanged() {
            onRefreshRequested();
        }

        default void onRefreshRequested() {
            onRefreshNeeded();
        }

        default void onRefreshNeeded() {
        }
    }

    /**
     * Everything a host of the pager answers, with the spellings of each host.
     */
    public interface PagerHost extends ItemsListener,
            PagerFragmentNew.LauncBrandingFragment, PagerFragmentOtherFiles.LauncBrandingFragment,
            PagerFragmentNew.UpdateListView, PagerFragmentOtherFiles.UpdateListView,
            PagerFragmentNew.LaunchThumbnailFragment, PagerFragmentOtherFiles.LaunchThumbnailFragment,
            PagerFragmentNew.SetHideFragment, PagerFragmentOtherFiles.SetHideFragment,
            PagerFragmentNew.OnImageSelectedListener, PagerFragmentOtherFiles.OnImageSelectedListener,
            PagerFragmentNew.OnImageSelectedListener1, PagerFragmentOtherFiles.OnImageSelectedListener1 {

        @Override
        default void onRefreshNeeded() {
            refreshList();
        }

        default void refreshList() {
        }

        /** The pager closed: the detail pane shows its placeholder again. */
        @Override
        default void removePager() {
            onDetailClosed();
        }

        default void onDetailClosed() {
            onDataLoaded();
        }

        default void onDataLoaded() {
        }

        /** A file was changed ("star" after starring): the list is refreshed. */
        @Override
        default void updateListview(String type) {
            showDetail(type);
        }

        default void showDetail(String type) {
            onCategoryChanged(type);
        }

        default void onCategoryChanged(String type) {
        }

        /** Shows or hides the list beside the pager; true when it is hidden now. */
        @Override
        default boolean hideFragmentfrom_thumb() {
            return isPagerVisible();
        }

        default boolean isPagerVisible() {
            return canGoBack();
        }

        default boolean canGoBack() {
            return false;
        }

        /** Opens the thumbnail grid of the category or folder. */
        @Override
        default void launchThumbnailFragment(String category) {
            openThumbnails(category);
        }

        default void openThumbnails(String category) {
            onItemOpened(category);
        }

        default void onItemOpened(String category) {
        }

        @Override
        default void onImageSelected(Integer position, String path) {
            onPositionSelected(position, path);
        }

        default void onPositionSelected(Integer position, String path) {
        }

        /** The page shown changed to another file. */
        @Override
        default void onImageSelected(Integer position, String path, String name, String lmd, String version) {
            onItemEvent(position, path, name, lmd, version);
        }

        default void onItemEvent(Integer position, String path, String name, String lmd, String version) {
            onItemUpdated(position, path, name, lmd, version);
        }

        default void onItemUpdated(Integer position, String path, String name, String lmd, String version) {
            onDetailsChanged(position, path, name, lmd, version);
        }

        default void onDetailsChanged(Integer position, String path, String name, String lmd, String version) {
        }
    }

    // The host interfaces under the names of each host.

    public interface NavigationListener extends PagerHost {
    }

    public interface CategoryListener extends PagerHost {
    }

    public interface DataListener extends PagerHost {
    }

    public interface SelectionChangeListener extends PagerHost {
    }

    public interface DetailListener extends PagerHost {
    }

    public interface ImageDetailListener extends PagerHost {
    }

    public interface ImageDetailCallback extends PagerHost {
    }

    public interface ImageDetailAction extends PagerHost {
    }

    public interface ImageDetailHost extends PagerHost {
    }

    public interface ImageDetailNav extends PagerHost {
    }

    public interface DownloadPathListener extends PagerHost {
    }

    public interface ShareItemListener extends PagerHost {
    }

    public interface PendingPathListener extends PagerHost {
    }

    public interface PagerState extends PagerHost {
    }

    public interface ThumbnailOpenListener extends PagerHost {
    }
}
