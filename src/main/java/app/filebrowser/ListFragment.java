package app.filebrowser;

import android.os.Bundle;

import com.dordero.android.idriveonline.fragments.PagerFragmentOtherFiles;

/**
 * The full-screen viewer of documents and other files (PagerFragmentOtherFiles) under the name the
 * app.* screens use for it (PagerActivityNew, ShareListActivity, the version list and the dialogs
 * they open). Its host interfaces are BackupListFragment's PagerHost under the names of each host.
 */
public class ListFragment extends PagerFragmentOtherFiles {

    /** Name of the file the viewer shows, for the download progress dialog. */
    public String titleText = "";

    public static ListFragment newInstance(Bundle args) {
        ListFragment fragment = new ListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        titleText = strFileName;
    }

    /** Opens the file at the given version (the version list found no other versions). */
    public void openVersion(String fileName, String filePath, String version, String lastModified) {
        openFile(fileName, filePath, version, lastModified);
    }

    /** Deletes the file shown (confirmed in the delete dialog). */
    public void deleteSelectedItems() {
        multipleDelete();
    }

    /** Answer of the cancel-restore dialog. */
    public void cancelRestore() {
        save();
    }

    /** Lists that reload their rows after the viewer changed a file. */
    public interface OptionsListener extends BackupListFragment.ItemsListener {
    }

    public interface ResultListener extends BackupListFragment.PagerHost {
    }

    public interface ItemListener extends BackupListFragment.PagerHost {
    }

    public interface ItemUpdateListener extends BackupListFragment.PagerHost {
    }

    public interface ListDetailHost extends BackupListFragment.PagerHost {
    }
}
