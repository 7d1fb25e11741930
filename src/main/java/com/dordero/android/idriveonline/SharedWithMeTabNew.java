package com.dordero.android.idriveonline;

import androidx.fragment.app.Fragment;

import com.dordero.android.idriveonline.sharelist.ShareHistoryListFragment;
import com.dordero.android.idriveonline.sharelist.ShareListFragment;
import com.dordero.android.idriveonline.sharelist.SharedByMeFragment;
import com.dordero.android.idriveonline.sharelist.SharedLinksFragment;
import com.dordero.android.idriveonline.sharelist.SharedWithMeTabActivity;

/**
 * The "manage sharing" screen: the tab screen of SharedWithMeTabActivity (links shared by me,
 * items shared with me), under the name the share list fragment starts and the row adapters of
 * the shared lists call back into. The row actions (delete, unshare, share again, open) are
 * passed on to the list fragment that is showing.
 */
public class SharedWithMeTabNew extends SharedWithMeTabActivity implements
		SharedByMeFragment.onSharedByMeItemClickListener,
		ShareHistoryListFragment.OnShareItemSelectedListener {

	private Fragment currentFragment() {
		return getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/**
	 * Removes the share shareId, at row position of the "shared with me" list.
	 */
	public void deleteShareItem(String shareId, int position) {
		Fragment fragment = currentFragment();
		if (fragment instanceof ShareListFragment) {
			((ShareListFragment) fragment).deleteShareAt(shareId, position);
		} else if (fragment instanceof ShareHistoryListFragment) {
			((ShareHistoryListFragment) fragment).cancelSharedDetails(shareId, position);
		}
	}

	public void deleteListItem(String shareId, int position) {
		deleteShareItem(shareId, position);
	}

	/**
	 * itemDetails is {share id, row position}. Opens the files of a link shared by me.
	 */
	public void openSharedItem(String[] itemDetails) {
		onSharedLinkClicked(Integer.parseInt(itemDetails[1]), itemDetails[0], "", "", false);
	}

	/**
	 * shareDetails is {share id, row position}. Sends the link of that share again.
	 */
	public void reShareListItem(String[] shareDetails) {
		Fragment fragment = currentFragment();
		if (fragment instanceof SharedByMeFragment) {
			((SharedByMeFragment) fragment).ReshareDetails(shareDetails);
		} else if (fragment instanceof SharedLinksFragment) {
			((SharedLinksFragment) fragment).shareFirstLink(shareDetails);
		}
	}

	@Override
	public void onItemClicked(int position, String shareId, String fileDate, String sharedResources, boolean syncAcc) {
		onSharedLinkClicked(position, shareId, fileDate, sharedResources, syncAcc);
	}

	/**
	 * A row of the shared-with-me history: index is the row, username the owner of the share and
	 * shareId the share.
	 */
	@Override
	public void onItemSelected(int index, String username, String shareId) {
		onShareItemSelected(index, username, shareId);
	}
}
