/*
 * Lets the user pick Facebook friends to share a file with. onCreate reads the file details from
 * its extras, hides the search box and bottom bar, and starts FetchFriendsTask. That task calls
 * the Graph API "me/friends" endpoint off the UI thread; its onPostExecute calls onFriendsLoaded,
 * which fills the adapter and reveals the controls, or reports an error. Typing runs FriendFilter
 * over the friends list and swaps the adapter's items for the matches. Tapping a row toggles the
 * friend's id in selectedFriends, which getView reads for checkbox state. onPostResult maps
 * postTask's result text to messages, a local data wipe, a background relogin or finishing.
 */
package com.dordero.android.idriveonline;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.idriveonline.util.ClearableEditText;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.FacebookShareTask;
import app.util.HttpDiskCache;
import app.util.HttpUtils;
import app.util.ImageCache;
import app.util.PostResultListener;

public class FbFriendShareActivity extends IDriveActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener, PostResultListener {

	/**
	 * The activity field only gates the callbacks: showProgressDialog and onFriendsLoaded run on
	 * the enclosing instance, and are skipped once setActivity(null) clears the field.
	 */
	private class FetchFriendsTask extends BackgroundTask<Void, Void, Void> {

		private String status;
		private JSONArray array;
		private ArrayList<String[]> friendList = new ArrayList<String[]>();
		private FbFriendShareActivity activity;

		FetchFriendsTask(FbFriendShareActivity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (activity != null)
				showProgressDialog(1);
		}

		@Override
		protected Void doInBackground(Void... args) {

			// Sends an empty parameter bundle and parses the raw response text. Each element of
			// "data" becomes {name, id}. Any exception, whether from the network, a null response
			// or a missing field, sets status to the ERROR_NO_RESPONSE text instead of "SUCCESS".
			Bundle parameters = new Bundle();
			JSONObject reader;
			try {
				reader = new JSONObject(new GraphRequest(AccessToken.getCurrentAccessToken(),
						"me/friends", parameters, HttpMethod.GET).executeAndWait().getRawResponse());
				array = reader.getJSONArray("data");
				for (int i = 0; i < array.length(); i++) {
					String[] friend = new String[2];
					JSONObject friendObj = (JSONObject) array.get(i);
					String name = friendObj.getString("name");
					String id = friendObj.getString("id");
					friend[0] = name;
					friend[1] = id;
					friendList.add(friend);
				}
				status = "SUCCESS";
			} catch (Exception e) {
				status = getResources().getString(
						R.string.ERROR_NO_RESPONSE);
			}
			return null;
		}

		public String getResultStatus() {
			return status;
		}

		/**
		 * Sorts in place on every call by lower-cased name, so "bob" comes before "Carol"
		 * regardless of case.
		 */
		public ArrayList<String[]> getFriends() {

			// Do sorting by name
			Collections.sort(friendList, new Comparator<String[]>() {
				public int compare(String[] a, String[] b) {
					return (a[0].toLowerCase()).compareTo(b[0].toLowerCase());
				}
			});
			return friendList;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (activity != null)
				onFriendsLoaded();
		}

		public void setActivity(FbFriendShareActivity activity) {
			this.activity = activity;
		}

	}

	/**
	 * Custom filter for friend list Filter content in friend list according to
	 * the search text
	 */
	class FriendFilter extends Filter {
		/**
		 * Runs on the Filter's worker thread. An empty or whitespace-only constraint returns the
		 * whole friends list. Otherwise names are matched case-insensitively as substrings, so
		 * "an" keeps "Anna" and "Dan". A null friends list passes through as null.
		 */
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			String filterString = constraint.toString();
			FilterResults results = new FilterResults();
			final ArrayList<String[]> nlist = new ArrayList<String[]>();
			String filterableString;
			if (friends == null) {
				results.values = friends;
				return results;
			}
			if (filterString.trim().equals("")) {
				results.values = friends;

			} else {
				for (int i = 0; i < friends.size(); i++) {
					String[] friend = friends.get(i);
					filterableString = friend[0];

					if (filterableString.toLowerCase().contains(
							filterString.toLowerCase())) {
						nlist.add(friend);
					}
				}
				results.values = nlist;

			}
			return results;
		}

		@Override
		protected void publishResults(final CharSequence constraint,
				final FilterResults results) {

			// Only the adapter's items are replaced; friends keeps the full list, so clearing the
			// search brings every friend back.
			if (results != null) {
				if (results.values != null) {
					ArrayList<String[]> filteredList = (ArrayList<String[]>) results.values;
					friendAdapter.setFriends(filteredList);
					friendAdapter.notifyDataSetChanged();
				}
			}

		}

	}

	/**
	 * Items are {name, id} arrays. items starts as its own empty list until setFriends supplies
	 * one.
	 */
	public class FriendListAdapter extends BaseAdapter implements Filterable {

		ArrayList<String[]> items = new ArrayList<String[]>();
		LayoutInflater inflater = getLayoutInflater();
		FriendFilter friendFilter = new FriendFilter();

		public void setFriends(ArrayList<String[]> items) {
			this.items = items;

		}

		@Override
		public int getCount() {

			return items.size();
		}

		@Override
		public Filter getFilter() {

			return friendFilter;
		}

		@Override
		public Object getItem(int position) {

			return items.get(position);
		}

		@Override
		public long getItemId(int position) {

			// Every row returns id 0. onItemClick identifies the friend from the view's content
			// description instead.
			return 0L;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FriendViewHolder holder;

			if (convertView == null) {
				holder = new FriendViewHolder();
				convertView = inflater.inflate(R.layout.friendlistitem,
						null);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.id_webImageView);
				holder.label = (TextView) convertView
						.findViewById(R.id.listdata);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.id_checkBox);
				convertView.setTag(holder);

			} else {
				holder = (FriendViewHolder) convertView.getTag();
			}

			String[] friend = (String[]) getItem(position);

			String name = friend[0];
			String id = friend[1];
			// The profile picture is requested from the Graph API by friend id and loaded into the
			// row's image through AppUtils.loadThumbnail.
			String profilepicURL = "https://graph.facebook.com/" + id
					+ "/picture";
			AppUtils.loadThumbnail(getApplicationContext(),
					holder.imageView, profilepicURL);

			// Packs id and name into the content description with the separator, so onItemClick
			// can read them back from the tapped view.
			convertView.setContentDescription(id + "<<<<>>>>" + name);

			// The checkbox is set from selectedFriends rather than left as is, so a recycled row
			// does not keep a previous friend's tick.
			if (selectedFriends.containsKey(id)) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}

			holder.label.setText(name);
			return convertView;
		}
	}

	private static class FriendViewHolder {
		ImageView imageView;
		TextView label;
		CheckBox checkBox;
	}

	/**
	 * StringTokenizer treats each character of this string as a delimiter, so an id or name must
	 * not contain '<' or '>' to split back into exactly two tokens.
	 */
	private final String separator = "<<<<>>>>";
	SharedPreferences preferences;
	ImageView shareImage;
	TextView shareLabel;
	private ClearableEditText searchFilter;
	private HttpDiskCache imageLoader;
	ArrayList<String[]> friends = new ArrayList<String[]>();
	/**
	 * Maps friend id to name; onItemClick adds and removes entries, and getView reads them.
	 */
	HashMap<String, String> selectedFriends = new HashMap<String, String>();
	FacebookShareTask postTask;
	FriendListAdapter friendAdapter;
	ListView friendListView;
	String privateMessage, filePath, fileType, fileName, fileLink,isSyncFile;
	RelativeLayout bottomBar;
	TextView middleText;
	FetchFriendsTask friendsTask;

	/**
	 * Calls HttpUtils.getServerAddress2 on a new thread with the stored username and password,
	 * each defaulting to "". Its result is not used here.
	 */
	private void reloginInBackground() {
		Runnable relogin = new Runnable() {
			public void run() {
				SharedPreferences prefs = AppPrefs.getPreferences();
				HttpUtils.getServerAddress2(
						prefs.getString("username", ""),
						prefs.getString("password", ""),
						getApplicationContext(), false);
			}

		};
		Thread t = new Thread(relogin);
		t.start();
	}

	/**
	 * A bottom-bar tap shows an error only when no friend is selected; otherwise onClick does
	 * nothing.
	 */
	private void showNoFriendsSelectedError() {
		if (selectedFriends == null || selectedFriends.size() <= 0)
			AppUtils.showMessage2(
					this,
					getApplicationContext(),
					getResources()
							.getString(
									R.string.ERROR_FRIENDS_NOT_SELECTED_SHARE));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.bottomBar)
			showNoFriendsSelectedError();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this.getClass().getName());
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.contactshare);

		Bundle bundle = getIntent().getExtras();

		// Without extras these fields stay null; onPostResult later compares fileType.
		if (bundle != null) {
			filePath = bundle.getString("filepath");
			fileType = bundle.getString("filetype");
			fileName = bundle.getString("fileName");
			fileLink = bundle.getString("fileLink");
			isSyncFile = bundle.getString("isSyncFile");
			privateMessage = bundle.getString("privatemesg");
		}
		searchFilter = (ClearableEditText) findViewById(R.id.Searchfilter_id);
		searchFilter.setHint(R.string.searchname);

		searchFilter.addTextWatcher(searchWatcher);

		friendListView = (ListView) findViewById(R.id.EmailList_id);
		bottomBar = (RelativeLayout) findViewById(R.id.bottomBar);
		middleText = (TextView) findViewById(R.id.textMiddle);

		shareImage = (ImageView) findViewById(R.id.shareImage);

		shareLabel = (TextView) findViewById(R.id.shareText);

		shareImage.setImageResource(R.drawable.facebook_cdpi);

		shareLabel
				.setText(R.string.fb_dialog_str_post_wall);

		preferences = AppPrefs.getPreferences();

		friendAdapter = new FriendListAdapter();

		friendAdapter.setFriends(friends);
		friendListView.setAdapter(friendAdapter);

		bottomBar.setOnClickListener(this);

		friendListView.setOnItemClickListener(this);

		// Both stay hidden until onFriendsLoaded receives at least one friend.
		searchFilter.setVisibility(View.INVISIBLE);
		bottomBar.setVisibility(View.INVISIBLE);

		// The task's onPostExecute reaches onFriendsLoaded, which reads this same friendsTask
		// field.
		friendsTask = new FetchFriendsTask(this);
		friendsTask.execute();

		// Builds an image cache named "thumbs" with memory fraction 0.25. It is attached to the
		// HttpDiskCache through the fragment manager, with fb_default_image as the placeholder.
		ImageCache.ImageCacheBuilder cacheBuilder = new ImageCache.ImageCacheBuilder(
				this, "thumbs");
		cacheBuilder.setMemoryCacheFraction(this, 0.25f);
		imageLoader = new HttpDiskCache(this, 50);
		imageLoader.setPlaceholderImage(R.drawable.fb_default_image);
		imageLoader.addImageCache(getSupportFragmentManager(), cacheBuilder);

		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The status is compared case-insensitively. On success, friends becomes the sorted list; an
	 * empty list shows ERROR_NO_FRIENDS and finishes, while a failure shows the status text and
	 * stays open. The progress dialog is dismissed on every path.
	 */
	void onFriendsLoaded() {
		String status = friendsTask.getResultStatus();
		if (status.equalsIgnoreCase("SUCCESS")) {
			friends = friendsTask.getFriends();
			friendAdapter.setFriends(friends);
			friendAdapter.notifyDataSetChanged();
			if (friends.size() > 0) {
				searchFilter.setVisibility(View.VISIBLE);
				bottomBar.setVisibility(View.VISIBLE);
				middleText.setText("");
			} else {
				AppUtils.showMessage2(
						this,
						getApplicationContext(),
						getResources().getString(
								R.string.ERROR_NO_FRIENDS));
				finish();
			}
		} else {
			AppUtils.showMessage2(this, getApplicationContext(), status);
		}
		dismissProgressDialog();
	}

	/**
	 * Looks up the fragment tagged "dialog" and dismisses it if present; any exception is ignored.
	 */
	public void dismissProgressDialog() {
		try {
			DialogFragment progress = (DialogFragment) getSupportFragmentManager()
					.findFragmentByTag("dialog");

			if (progress != null)
				progress.dismiss();
		} catch (Exception exception) {
		}

	}

	/**
	 * Removes a fragment tagged with the type number, if any, then shows a new OtpDialogFragment
	 * under the tag "dialog".
	 */
	public void showProgressDialog(int progressType) {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(
				String.valueOf(progressType));
		if (prev != null) {
			ft.remove(prev);
		}

		DialogFragment progress = new OtpDialogFragment(progressType, this);
		progress.show(ft, "dialog");
	}

	@Override
	public void onItemClick(AdapterView<?> list, View view, int position,
			long id) {

		// Reads the id and name back from the content description written in getView. The toggle
		// updates selectedFriends and the visible checkbox directly, without notifying the
		// adapter.
		String desc = (String) view.getContentDescription();
		StringTokenizer tokenizer = new StringTokenizer(desc, separator);
		String id_ = tokenizer.nextToken();
		String frndName = tokenizer.nextToken();
		CheckBox selected = (CheckBox) view.findViewById(R.id.id_checkBox);
		if (selectedFriends.containsKey(id_)) {
			selectedFriends.remove(id_);
			selected.setChecked(false);
		} else {
			selectedFriends.put(id_, frndName);
			selected.setChecked(true);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		super.onKeyDown(keyCode, keyEvent);

		// On back, both tasks are cancelled and their callbacks detached so a late result does not
		// reach this activity, which then finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (postTask != null) {
				postTask.cancel(true);
				postTask.setCallback(null);
			}
			if (friendsTask != null) {
				friendsTask.cancel(true);
				friendsTask.setActivity(null);
			}
			
			else
				friendsTask = null;

			finish();
		}
		return super.onKeyDown(keyCode, keyEvent);
	}

	private TextWatcher searchWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
			// Filtering is asynchronous, so the list changes only when publishResults runs.
			friendAdapter.getFilter().filter(s);
			friendListView.setAdapter(friendAdapter);

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

	};

	@Override
	public void onPostResult() {
		removeDialog(1);
		
		// Checks run top to bottom and the first match wins. Credential, cancelled-account,
		// blocked, not-configured and authentication failures wipe local data via deleteAllData.
		// An invalid server address starts a background relogin. Facebook errors #200 and #341
		// finish with a message, and "Not logged into facebook" stops the upload service and
		// finishes. Any other text is shown raw in a toast.
		String message = postTask.getResult();

		if (message.equalsIgnoreCase("SUCCESS")) {
			// Both branches show the same SUCCESS_POST_FILE message, whatever the file type.
			if (fileType.equalsIgnoreCase("file")) {
				String msg = getResources().getString(
						R.string.SUCCESS_POST_FILE);
				AppUtils.showMessage2(this, getApplicationContext(), msg);

			} else {
				String msg = getResources().getString(
						R.string.SUCCESS_POST_FILE);
				AppUtils.showMessage2(this, getApplicationContext(), msg);

			}
		} else if (message.toLowerCase().indexOf(
				"invalid username or password") != -1
				|| message.equalsIgnoreCase("INVALID PASSWORD")) {
			AppUtils.deleteAllData(getApplicationContext());
			Toast.makeText(getApplicationContext(), R.string.ERROR_PASSWORD_CHANGE,
					Toast.LENGTH_SHORT).show();
		}

		else if (message.equalsIgnoreCase(getApplicationContext()
				.getResources().getString(R.string.cancelled_account))) {
			AppUtils.deleteAllData(getApplicationContext());
			Toast.makeText(getApplicationContext(),
					R.string.try_to_access_cancelled_account,
					Toast.LENGTH_SHORT).show();
		} else if (message.indexOf("ACCOUNT IS BLOCKED") != -1) {
			AppUtils.deleteAllData(getApplicationContext());
			Toast.makeText(getApplicationContext(),
					R.string.account_blocked, Toast.LENGTH_SHORT).show();
		} else if (message.indexOf("INVALID SERVER ADDRESS") != -1) {
			reloginInBackground();
		} else if (message.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
			AppUtils.deleteAllData(getApplicationContext());
			Toast.makeText(getApplicationContext(),
					R.string.accountnotyetconfigured, Toast.LENGTH_SHORT)
					.show();
		} else if (message.equalsIgnoreCase("AUTHENTICATION FAILED")) {
			AppUtils.deleteAllData(getApplicationContext());
			String msg = getResources().getString(
					R.string.MSG_AUTHEHTICATION_FAILED);
			AppUtils.showMessage2(this, getApplicationContext(), msg);
		} else if (message
				.equalsIgnoreCase("(#200) The user hasn't authorized the application to perform this action")) {
			// The toast uses the application context, so it still appears after finish.
			finish();
			Toast.makeText(getApplicationContext(), R.string.ERROR_CANNOT_SHARE,
					Toast.LENGTH_SHORT).show();

		} else if (message.indexOf("#341") != -1) {
			finish();
			Toast.makeText(getApplicationContext(), R.string.ERROR_CANNOT_SHARE_MAX_LIMIT,
					Toast.LENGTH_SHORT).show();

		} else if(message
				.equalsIgnoreCase("Not logged into facebook")){
			AppUtils.stopUploadService(this);
			finish();
			return;
		}
		else {
			Toast.makeText(getApplicationContext(), message,
					Toast.LENGTH_SHORT).show();
		}

	}

}
