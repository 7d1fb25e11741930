package com.dordero.android.idriveonline;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.ReferalTask;
import com.dordero.android.idriveonline.util.Utility;

/**
 * Refer friends: shows the user's referral link (kept under "referrallink", fetched from the server the
 * first time) and shares or copies it. Friends who join through the link earn the user free space.
 */
public class ReferFriends extends IDriveActivity {

	private TextView linkText;
	private ReferalTask referalTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "ReferFriends");
		setContentView(R.layout.refer_friends);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(R.string.referfriends);
		}

		linkText = (TextView) findViewById(R.id.refer_link);
		findViewById(R.id.refer_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareLink();
			}
		});
		findViewById(R.id.refer_copy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				copyLink();
			}
		});

		updateSpaceInfo();
		if (getReferralLink().length() == 0) {
			if (Utility.isOnline(this)) {
				referalTask = new ReferalTask(getApplicationContext(), this);
				referalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				Utility.showToast(this, Utility.getNoInternetErrorMessage(this));
			}
		}
	}

	private SharedPreferences prefs() {
		return getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
	}

	private String getReferralLink() {
		return prefs().getString("referrallink", "");
	}

	/** Shows the stored referral link. */
	public void updateSpaceInfo() {
		if (linkText != null) {
			linkText.setText(getReferralLink());
		}
	}

	/** Called by ReferalTask and TwitterFollowTask when the link request ends. */
	public void onReferalLinkTaskCompleted() {
		if (referalTask != null && !"SUCCESS".equalsIgnoreCase(referalTask.getResult())
				&& referalTask.getResult() != null && getReferralLink().length() == 0) {
			Toast.makeText(this, referalTask.getResult(), Toast.LENGTH_SHORT).show();
		}
		referalTask = null;
		updateSpaceInfo();
	}

	/** Called by ReferralLinkFetcher when the link request ends. */
	public void onLinkCreated() {
		updateSpaceInfo();
	}

	/** Called by GetDiscountValueTask once the account's discount is stored. */
	public void onGetDiscountValueTaskCompleted() {
		updateSpaceInfo();
	}

	private void shareLink() {
		String link = getReferralLink();
		if (link.length() == 0) {
			return;
		}
		String username = prefs().getString("username", "");
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, username + " " + getString(R.string.MAIL_SUBJECT_FOR_REFER));
		send.putExtra(Intent.EXTRA_TEXT, link);
		startActivity(Intent.createChooser(send, getString(R.string.share)));
	}

	private void copyLink() {
		String link = getReferralLink();
		if (link.length() == 0) {
			return;
		}
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("link", link));
		Toast.makeText(this, R.string.copy_Link, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
