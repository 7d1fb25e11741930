/*
 * Inflates the branding layout and keeps its root RelativeLayout, then on each configuration
 * change sets that layout's background from the new orientation, where landscape and portrait both
 * use the white colour resource.
 */
package com.dordero.android.idriveonline.sms;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.dordero.android.idriveonline.R;

public class InitialDispFragment extends Fragment {

    View view;
    RelativeLayout mLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.branding_fragment, container, false);
        // setBackGround reads mLayout, so until onCreateView has run it stays null and a
        // configuration change leaves the background alone.
        mLayout = (RelativeLayout) view.findViewById(R.id.branding_relative_layout);
        return view;
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setBackGround(newConfig);
	}

	void setBackGround(Configuration config) {
		if (mLayout != null) {
			// Orientations other than landscape or portrait match neither branch and keep the
			// current background.
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mLayout.setBackgroundResource(R.color.white);
			} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				mLayout.setBackgroundResource(R.color.white);
			}
		}
	}
}
