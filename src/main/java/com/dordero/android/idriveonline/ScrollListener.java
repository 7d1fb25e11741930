/*
 * Listens to list scrolling, pausing the image loader during touch scrolls or flings when the
 * matching flag is set, and resuming it when scrolling goes idle. Each event is then passed to an
 * optional external listener. On every scroll it enables pull-to-refresh only when the list is at
 * its top and no refresh is running.
 */
package com.dordero.android.idriveonline;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ScrollListener implements OnScrollListener {

	private ImageLoader imageLoader;
	private final boolean pauseOnScroll;
	private final boolean pauseOnFling;
	private final OnScrollListener externalListener;
	private final ListView mListView;
	private final SwipeRefreshLayout pullTorefresh;

	public ScrollListener(ImageLoader imageLoader, boolean pauseOnScroll,
			boolean pauseOnFling, ListView mListView, SwipeRefreshLayout pullTorefresh) {
		// Same as the full constructor, with no external listener.
		this(imageLoader, pauseOnScroll, pauseOnFling, null, mListView,
				pullTorefresh);
	}

	public ScrollListener(ImageLoader imageLoader, boolean pauseOnScroll,
			boolean pauseOnFling, OnScrollListener customListener,
			ListView listView, SwipeRefreshLayout mSwipeRefreshLayout) {
		this.imageLoader = imageLoader;
		this.pauseOnScroll = pauseOnScroll;
		this.pauseOnFling = pauseOnFling;
		externalListener = customListener;
		mListView = listView;
		pullTorefresh = mSwipeRefreshLayout;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			// Idle always resumes loading, whatever the flags are.
			imageLoader.resume();
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			if (pauseOnScroll) {
				imageLoader.pause();
			}
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			if (pauseOnFling) {
				imageLoader.pause();
			}
			break;
		}
		// The external listener is called after this listener has paused or resumed the loader.
		if (externalListener != null) {
			externalListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (externalListener != null) {
			externalListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
		// Only runs when both the list and the refresh layout were supplied.
		if (pullTorefresh != null && mListView != null) {
			boolean enable = false;
			if (!pullTorefresh.isRefreshing()) {
				// The list counts as at the top when the first visible position is 0 and either no
				// rows exist or the first row's top is at or below the top padding. For example, a
				// top of 12 with padding 8 enables refresh, while a top of -30 disables it.
				if (mListView.getFirstVisiblePosition() == 0
						&& (mListView.getChildCount() == 0
						|| mListView.getChildAt(0).getTop() >= mListView.getPaddingTop()))
					enable = true;
			}
			// Refresh also stays disabled while a refresh is already running.
			pullTorefresh.setEnabled(enable);
		}
	}
}
