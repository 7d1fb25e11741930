/*
 * Shows a share-settings dialog for the files queued for sharing. It holds a cover flow of the
 * files, the current file's name with an "n of total" counter, a view-only checkbox and an
 * optional password. Send checks the password's length and characters; when both pass, it reports
 * the checkbox value and password through the ShareSettingInterface and dismisses. Delete removes
 * the selected file from the list and rebuilds the cover flow, closing the dialog once the list is
 * empty. Item click and selection listeners keep the name and counter labels in step with the
 * cover flow.
 */
package com.dordero.android.idriveonline.coverflow;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.ClearableEditText;
import com.dordero.android.idriveonline.util.ShareInfo;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.Utility;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CoverflowDialogFragment extends SherlockDialogFragment implements
		View.OnClickListener {

	/**
	 * Null after the system recreates the dialog through the no-argument constructor; send then
	 * dismisses without reporting anything.
	 */
	ShareSettingInterface shareInterface;
	public View shareDialogView;
	public CoverFlow coverFlow;
	Button bSend;
	Button bCancel;
	ClearableEditText edit_password;
	/**
	 * Matches only strings made entirely of letters, digits and the listed punctuation, so spaces
	 * fail. Because of the *, the empty string matches.
	 */
	public final Pattern TEXT_PASSWORD_PATTERN = Pattern
			.compile("^[a-zA-Z0-9\\_\\!\\@\\#\\$\\%\\^\\&\\*\\-\\+\\=\\(\\)\\<\\>\\/\\,\\{\\}\\[\\]\\~\\`\\'\\;\\?\\.\\\"\\|]*$");
	CheckBox canviewBox;
	TextView filenametextView, filecounttextView, canview;
	ImageView butDelete;

	/**
	 * Filled from ArrayListContainer.getFilesForShare in onCreateView; delete removes entries from
	 * this same list object.
	 */
	public ArrayList<ShareInfo> shareInfoList = null;

	BaseAdapter coverImageAdapter = null;

	// Used when the system recreates the dialog, which then has no listener
	public CoverflowDialogFragment() {
	}

	public CoverflowDialogFragment(ShareSettingInterface shareInterface) {
		this.shareInterface = shareInterface;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		shareDialogView = inflater.inflate(R.layout.share_dialog_layout,
				container, false);
		getDialog().setTitle(R.string.share_setting);
		shareInfoList = ArrayListContainer.getFilesForShare();
		coverFlow = (CoverFlow) shareDialogView.findViewById(R.id.coverflow);
		bSend = (Button) shareDialogView.findViewById(R.id.send_button);
		bCancel = (Button) shareDialogView.findViewById(R.id.cancel_button);
		edit_password = (ClearableEditText) shareDialogView
				.findViewById(R.id.edit_password);
		canviewBox = (CheckBox) shareDialogView.findViewById(R.id.canview);
		filenametextView = (TextView) shareDialogView
				.findViewById(R.id.filename);
		filecounttextView = (TextView) shareDialogView
				.findViewById(R.id.filecount);
		canview = (TextView) shareDialogView
				.findViewById(R.id.can_view_class);
		butDelete = (ImageView) shareDialogView
				.findViewById(R.id.delete_share);

		// Needs at least one queued file. The first entry is shown at the start, matching
		// setSelection(0) in setupCoverFlow, and folder names go through Utility.getPhoneName with
		// the device list.
		ShareInfo share = shareInfoList.get(0);
		if(share.fileType.equalsIgnoreCase("folder")){
			filenametextView.setText(Utility.getPhoneName(share.fileName, DeviceList.getDeviceList()));
		}else{
			filenametextView.setText(share.fileName);
		}
		// The counter starts at 1; for three files it reads "1", the of_more text, "3", then the
		// file_selected text.
		filecounttextView.setText("" + 1
				+ getResources().getString(R.string.of_more)
				+ shareInfoList.size()
				+ getResources().getString(R.string.file_selected));

		bSend.setOnClickListener(this);
		bCancel.setOnClickListener(this);
		butDelete.setOnClickListener(this);
		canview.setOnClickListener(this);

		setupCoverFlow(coverFlow, false);
		return shareDialogView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.send_button : {
				InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edit_password
						.getApplicationWindowToken(), 0);
				String file_canview;
				if(canviewBox.isChecked())
					file_canview="YES";
				else
					file_canview="NO";				
				String file_password = edit_password.getText().toString();
				
				if(file_password == null)
					file_password = "";
				
				// Accepts an empty password or one of 4 to 20 characters. "abc" (3 characters)
				// shows the length toast, while "abcd" goes on to the character check.
				if(file_password == null
							|| file_password.equals("")
							|| ( file_password.length() >= 4 && file_password.length() <= 20 ) ) {
					if(!checkPassword(file_password)){						
						Utility.showLongToast(getActivity()
								.getApplicationContext(),getResources().getString(R.string.allowed_password_chars)+" "+"A-Z,a-z, 0-9 and /~`!@#$%^&*()-_+={}[]|;'<>,.?\"");
					}else{				
						// Without a listener, the dialog still dismisses but the chosen settings
						// are not passed on.
						if (shareInterface != null)
							shareInterface.onShareSettingDilaogClosed(file_canview, file_password);
						dismiss();
					}
				} else {
					Utility.showToast(getActivity()
							.getApplicationContext(),getResources().getString(R.string.share_password_validation));
				}
				break;
			}
			case R.id.cancel_button : {
				dismiss();
				break;
			}
			case R.id.delete_share : {
				// After the removal, a new adapter is built from the shortened list and the
				// selection goes back to position 0.
				int pos = coverFlow.getSelectedItemPosition();
				shareInfoList.remove(pos);
				if (shareInfoList.size() > 0) {
					setupCoverFlow(coverFlow, false);
				}else{
					dismiss();
				}
				break;
			}
			// Tapping the label toggles the checkbox the same way as tapping the box itself.
			case R.id.can_view_class : {
				if (canviewBox.isChecked()) {
					canviewBox.setChecked(false);
				} else {
					canviewBox.setChecked(true);
				}

			}
		}
	}

	@Override
	public void onDestroyView() {

		// For a retained-instance fragment, clearing the dismiss message stops the dialog from
		// sending it when it is torn down with the view.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}

		((ResourceImageAdapter) coverImageAdapter).clearResources();

		super.onDestroyView();
	}

	/**
	 * Every call here passes reflect false, which creates a ResourceImageAdapter loaded with the
	 * current shareInfoList. The cast in onDestroyView relies on this. With reflect true, the
	 * wrapped adapter would get no entries.
	 */
	private void setupCoverFlow(CoverFlow mCoverFlow, boolean reflect) {
		if (reflect) {
			coverImageAdapter = new ReflectingImageAdapter(
					new ResourceImageAdapter(getSherlockActivity(),
							getSherlockActivity().getSupportFragmentManager()));
		} else {
			coverImageAdapter = new ResourceImageAdapter(getSherlockActivity(),getSherlockActivity().getSupportFragmentManager());
			((ResourceImageAdapter) coverImageAdapter)
					.setResources(shareInfoList);
		}

		mCoverFlow.setAdapter(coverImageAdapter);

		mCoverFlow.setSelection(0, true);
		setupListeners(mCoverFlow);

	}

	private void setupListeners(CoverFlow mCoverFlow) {
		// Click and selection both update the labels in the same way, showing the entry's name and
		// its one-based position out of the list size.
		mCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ShareInfo share = shareInfoList.get(position);
				if(share.fileType.equalsIgnoreCase("folder")){
					filenametextView.setText(Utility.getPhoneName(share.fileName, DeviceList.getDeviceList()));
				}else{
					filenametextView.setText(share.fileName);
				}
				filecounttextView.setText("" + (position + 1)
						+ getResources().getString(R.string.of_more)
						+ shareInfoList.size()
						+ getResources().getString(R.string.file_selected));
			}
		});

		mCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				ShareInfo share = shareInfoList.get(position);
				if(share.fileType.equalsIgnoreCase("folder")){
					filenametextView.setText(Utility.getPhoneName(share.fileName, DeviceList.getDeviceList()));
				}else{
					filenametextView.setText(share.fileName);
				}
				filecounttextView.setText("" + (position + 1)
						+ getResources().getString(R.string.of_more)
						+ shareInfoList.size()
						+ getResources().getString(R.string.file_selected));
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
	}

	private boolean checkPassword(String password) {
		Matcher matcher = TEXT_PASSWORD_PATTERN.matcher(password);
		return matcher.matches();
	}

}
