/*
 * Inflates the branding layout and keeps its RelativeLayout. On each configuration change it sets
 * that layout's background to the white color resource when the new orientation is landscape or
 * portrait.
 */
package com.dordero.android.idriveonline;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

public class BrandingFragment extends Fragment {
	View rootView = null;
	
	RelativeLayout brandingLayout;
	
	/**
	 * Returns early before onCreateView has found the layout. Only onConfigurationChanged calls
	 * this, so no background is set when the view is first created.
	 */
	void applyOrientationBackground(Configuration configuration) {
		//Change the background of outer region based on screen orientation
		if(brandingLayout == null) return;
		int orientation = configuration.orientation;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE ||
				orientation == Configuration.ORIENTATION_PORTRAIT) {
			brandingLayout.setBackgroundResource(R.color.white);
		}
	}
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientationBackground(newConfig);
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.branding_fragment, container, false);
		brandingLayout = (RelativeLayout) rootView.findViewById(R.id.branding_relative_layout); 
		
		return rootView;
	}

}
