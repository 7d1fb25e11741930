/*
 * Dialog fragment that ties its lifecycle to IDriveApplication's session calls. Creation calls
 * pause and destruction calls resume. Each onResume starts a session under act_name and each
 * onPause clears it, so a session is open only while the dialog is in the foreground.
 */
package com.dordero.android.idriveonline;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.dordero.android.idriveonline.util.IDriveApplication;

public class IDriveDialogFragment extends AppCompatDialogFragment {
    /**
     * Set only by the two-argument onCreate or by a direct write; otherwise it stays null and
     * startSession receives null.
     */
    String act_name;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IDriveApplication.pause();
    }

    /**
     * Not a framework override, so the system never calls it; callers must invoke it themselves to
     * supply act_name.
     */
    public void onCreate(Bundle savedInstanceState, String act_name) {
            super.onCreate(savedInstanceState);
            this.act_name = act_name;
            IDriveApplication.pause();
    }


    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onResume() {
        // Runs before super.onResume, and uses the application context so the session is not tied
        // to the activity instance.
        IDriveApplication.startSession(
                getActivity().getApplicationContext(), act_name);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        IDriveApplication.clearSession(getActivity().getApplicationContext());
    }

    @Override
    public void onDestroy() {
        try {
        // resume runs before super.onDestroy; an exception from either is printed and swallowed
        // rather than thrown.
        IDriveApplication.resume();
        super.onDestroy();
            } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // For a retained fragment, clearing the dismiss message keeps the dialog's teardown during
        // view destruction from dismissing the fragment.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
