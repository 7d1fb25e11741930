package com.dordero.android.idriveonline;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.util.SearchResultsAdapter;

/**
 * The search results list of SearchListActivity: SearchFragment under the names that activity
 * uses for its list, its adapter and its calls.
 */
public class SearchListFragment extends SearchFragment {

	/** The results list (SearchFragment.searchList). */
	public ListView listView = null;
	/** The results adapter (SearchFragment.resultsAdapter). */
	public SearchResultsAdapter adapter = null;
	/** False while the activity has hidden the list to show a pager full screen. */
	public boolean isListShown = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		listView = searchList;
		adapter = resultsAdapter;
		return view;
	}

	/** Reloads the results of the current search. */
	public void refreshList() {
		refreshSearch();
	}

	/** Restarts the search loader. */
	public void reloadList() {
		restartLoader();
	}

	/** A new search intent reached the activity: the search starts again with its query. */
	public void handleNewIntent(Intent intent) {
		handleSearchIntent(intent);
	}

	/** Back leaves the selection mode before the activity closes. */
	public void onKeyPressed(int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_BACK && actionMode != null) {
			actionMode.finish();
		}
	}
}
