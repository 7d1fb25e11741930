package app.filebrowser;

import account.ShareEmailTask;
import app.adapters.FileListAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.view.ActionMode;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.dordero.android.idriveonline.ShareMethod;
import com.dordero.android.idriveonline.offline.OfflineJobIntentService;
import com.dordero.android.jobIntentService.SyncFileUploadJobIntentService;
import app.cursor.FileListLoader;
import java.util.HashMap;
import app.offline.OfflineStore;
import permission2.PermissionType;
import app.permissions.PermissionGroups;
import share.ShareListener;
import sharedialog.ShareDialogHelper;
import sharer.ShareResult;
import app.twitter.TweetTask;
import app.twitter.TwitterAuthDialog;
import app.twitter.TwitterAuthTask;
import app.util.CopyPasteTask;
import app.util.DeleteFilesTask;
import app.util.FileInfoStore;
import app.util.GetTokenTask;
import app.util.HttpDiskCache;
import app.util.MoveRequestTask;
import app.util.Refreshable;
import app.util.RenameTask;
import app.util.ResponseListener;
import app.util.RestoreFilesTask;
import app.util.ShareLinkTask;
import app.util.ShareResultCallback;
import app.util.ShareTargetFragment;
import app.util.StateCallback;
import app.util.UpdateListener;
import app.util.UrlListener;

/**
 * The fragment is itself the callback target for the loader, swipe refresh, the background tasks
 * and the share and sign-in flows, so all of those callbacks read and write this one instance's
 * fields.
 */
public class SyncFileListFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener,
		LoaderManager.LoaderCallbacks<Cursor>,
		ResponseListener,
		StateCallback,
		Refreshable,
		ShareListener,
		ShareTargetFragment.TargetListener,
		TwitterAuthTask.AuthUrlListener,
		TweetTask.TweetFinishedListener,
		TwitterAuthDialog.TwitterLoginListener,
		UpdateListener,
		UrlListener,
		BackupListFragment.ItemsListener,
		GetTokenTask.ResultListener,
		DeviceListFragment.ItemsListener
{

	/**
	 * Callbacks this fragment makes on whatever hosts it. An implementer has to provide all four
	 * methods.
	 */
	public interface ActionListener {
		void onItemChosen(int index, String path, String name);

		void onItemRemoved(int index, String path);

		void hideProgress();

		void onItemsAction(int count, String path, String name, String errorMessage, String jobResponseError);
	}

	/**
	 * Static, so one flag is shared by every instance of this fragment and outlives any single
	 * instance while the process lives. It is a boxed Boolean but starts as FALSE, not null.
	 */
	private static Boolean pendingRefresh = Boolean.FALSE;
	CheckBox checkBox;
	private TextView statusText;
	private FileListAdapter fileListAdapter;
	ActionListener actionListener;
	Context context;
	ShareMethod shareMethod;
	ShareLinkTask shareLinkTask;
	Intent intent;
	TwitterAuthTask twitterAuthTask;
	private boolean hasSecondaryLogin;
	HashMap<String, String> requestParams;
	private TweetTask tweetTask;
	private String shareText;
	private boolean isSecondaryLogin;
	private ActionBar actionBar;
	public SwipeRefreshLayout swipeRefreshLayout;
	OfflineJobIntentService offlineService;
	GetTokenTask getTokenTask;
	SyncFileAdapter syncFileAdapter;
	private Cursor cursor;
	private CallbackManager callbackManager = null;
	private ShareDialogHelper shareDialog = null;
	private FragmentActivity activity = null;
	private View rootView = null;
	public RecyclerView recyclerView = null;
	public TextView emptyText = null;
	public ImageView emptyImage = null;
	public ShareEmailTask shareEmailTask = null;
	private HttpDiskCache diskCache = null;
	/**
	 * The path and name fields start empty rather than null, so they can be read before a folder
	 * has been opened.
	 */
	public String currentPath = "";
	public String parentPath = "";
	public String folderName = "";
	boolean isLoading = false;
	boolean isLoaded = false;
	public TextView titleText = null;
	public TextView subtitleText = null;
	boolean isRefreshing = false;
	boolean showProgress = true;
	public ProgressBar progressBar = null;
	private String searchQuery = null;
	private TextView pathText = null;
	public FileListLoader fileListLoader = null;
	private String deviceId = "";
	private String deviceName = "";
	private String backupFolder = "";
	private String cloudRoot = "";
	private String destinationRoot = "";
	private String accountName = "";
	public String selectedPath = "";
	public boolean inMyDeviceBackup = false;
	public boolean isMultiSelect = false;
	private String fileName = "";
	public ActionMode actionMode = null;
	private RenameTask renameTask = null;
	private boolean isPaused = false;
	private MoveRequestTask moveRequestTask = null;
	private CopyPasteTask copyPasteTask = null;
	private DeleteFilesTask deleteFilesTask = null;
	public boolean isDialogShowing = false;
	private boolean dialogFlag = false;
	private boolean hasContextMenu = true;
	private boolean stickerFlag = false;
	private RestoreFilesTask restoreFilesTask = null;
	public String pendingMessage = "";
	public String recentAction = "";
	public boolean shouldRestore = false;
	public boolean showToast = false;
	private boolean isCancelled = false;
	private LinearLayout bottomBar = null;
	public LinearLayout selectionBar = null;
	private Button uploadButton = null;
	private Button cancelButton = null;
	private ImageView closeImage = null;
	private int selectedCount = 0;
	public FileInfoStore fileInfoStore = null;
	public String fileType = "1";
	private int scrollPosition = 0;
	public String destinationPath = "";
	public boolean hasLoaded = false;
	public boolean isFullscreen = false;
	public boolean isSyncing = false;
	public boolean syncCancelled = false;
	/**
	 * Created together with the fragment, so it is never null at first, unlike most references
	 * here, which start null until they are assigned.
	 */
	OfflineStore offlineStore = new OfflineStore();
	private SyncFileUploadJobIntentService uploadService = null;
	private boolean isUploadBound = false;
	private boolean isOfflineBound = false;
	LinearLayoutManager layoutManager = null;
	// Permissions needed to manage device storage
	private String[] storagePermissions = PermissionGroups.INSTANCE.getPermissions(PermissionType.MANAGE_STORAGE);
	/**
	 * A blank final: every constructor has to assign it exactly once, and it cannot change
	 * afterwards.
	 */
	public final int requestCode;
	public int itemCount;
	private boolean restoreForEmail;
	private Dialog progressDialog;
	public boolean isActionModeActive;
	private boolean isPermissionRequested;
	private boolean hasPendingUpload;
	private boolean hasPendingDownload;
	private AlertDialog alertDialog;
	String fileId;
	String filePath;
	String fileSize;
	String fileModified;
	String fileVersion;
	private String uploadPath;
	private boolean lastMode;
	private String shareLink;
	public boolean isVisibleFragment;
	private FacebookCallback<ShareResult> facebookCallback;
	/**
	 * Also a blank final, so each instance keeps one refresh receiver for its whole life, while
	 * the upload, download, progress, offline and network receivers stay reassignable.
	 */
	private final BroadcastReceiver refreshReceiver;
	private BroadcastReceiver uploadReceiver;
	private BroadcastReceiver downloadReceiver;
	boolean receiverRegistered;
	public boolean isRestored;
	Activity hostActivity;
	ShareResultCallback shareResultCallback;
	public ActionMode.Callback actionModeCallback;
	private boolean isDestroyed;
	Handler handler;
	String shareUrl;
	String shareTitle;
	BroadcastReceiver offlineReceiver;
	private BroadcastReceiver progressReceiver;
	BroadcastReceiver networkReceiver;
}
