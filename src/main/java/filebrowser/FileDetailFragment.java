package filebrowser;

import android.os.Bundle;

import app.filebrowser.BackupListFragment;
import app.filebrowser.ListFragment;

/**
 * The viewer of documents and other files (ListFragment) under the name the search screen uses
 * for it.
 */
public class FileDetailFragment extends ListFragment {

    public static FileDetailFragment newInstance(Bundle args) {
        FileDetailFragment fragment = new FileDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public interface VideoDetailHost extends BackupListFragment.PagerHost {
    }

    public interface VideoDetailCallback extends BackupListFragment.PagerHost {
    }

    public interface OptionsListener extends ListFragment.OptionsListener {
    }
}
