/*
 * Shows an inflated branding layout and keeps a handle on its root RelativeLayout, so the
 * background can be reset to white when the device configuration changes.
 */
package app.backup;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.dordero.android.idriveonline.R;

public class BrandingFragment extends Fragment {
	
	View brandingView;
	RelativeLayout container;
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Runs on each configuration change that reaches this fragment; when the fragment is
		// created, the background comes from the layout alone.
		applyBackground(newConfig);
	}
	
	void applyBackground(Configuration config)
	{
		// container stays null until onCreateView has run, so a configuration change before then
		// does nothing.
		if(container!=null)
		{	
			if(config.orientation == Configuration.ORIENTATION_LANDSCAPE || config.orientation== Configuration.ORIENTATION_PORTRAIT)
			{
				container.setBackgroundResource(R.color.white);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		brandingView = inflater.inflate(R.layout.branding_fragment, container,false);			
		this.container = (RelativeLayout) brandingView.findViewById(R.id.branding_relative_layout);
		return brandingView;
	}	
}
