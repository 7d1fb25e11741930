/*
 * Builds one page of a slide sequence from a page index. create puts the index in the fragment's
 * arguments, onCreate reads it back, and onCreateView inflates a shared layout and fills or hides
 * its picture, title, bottom text, linear layout and offer label to match. Pages 0 to 2 show a
 * picture with text, page 3 swaps the picture for the linear layout and offer label, and any other
 * index only sets the first picture.
 */
package com.dordero.android.idriveonline;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SliderPageFragment extends Fragment {

	/**
	 * Key for the page index in the arguments bundle, shared by create and onCreate.
	 */
	public static final String ARG_PAGE = "page";
	/**
	 * Page index copied from the arguments in onCreate; it reads 0 until then.
	 */
	private int mPageNumber;
	
	/**
	 * Passes the index through arguments rather than a constructor, so the framework can rebuild
	 * the fragment for the same page after recreation.
	 */
	public static SliderPageFragment create(int pageNumber) {
		SliderPageFragment fragment = new SliderPageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Expects the arguments bundle that create puts in place.
		mPageNumber = getArguments().getInt(ARG_PAGE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the framework attaches the returned view to the container
		// itself.
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.sliderpageitem, container, false);

		ImageView img = (ImageView) rootView.findViewById(R.id.imgView1);
		TextView textTitle = (TextView) rootView.findViewById(R.id.textMesgtitle);
		TextView textBottom = (TextView) rootView.findViewById(R.id.textMesgBottom);
		LinearLayout linearLyt = (LinearLayout) rootView.findViewById(R.id.linearlayout);
		TextView limitedOffer=(TextView) rootView.findViewById(R.id.id_limited_offer);
		// The script typeface is loaded from assets on each view creation and applied only to the
		// title on pages 1 to 3.
		Typeface tface = Typeface.createFromAsset(getActivity().getAssets(), "segoescript.ttf");

		switch (mPageNumber) {
		case 0:
			Drawable drawable = getActivity().getApplicationContext().getResources().getDrawable(R.drawable.idrive_db_slides1);
			img.setImageDrawable(drawable);
			linearLyt.setVisibility(View.GONE);
			limitedOffer.setVisibility(View.GONE);
			// INVISIBLE keeps the title's layout space on page 0, where GONE would release it.
			textTitle.setVisibility(View.INVISIBLE);
			textBottom.setText(getActivity().getApplicationContext().getResources().getString(R.string.slide1_content));
			break;

		case 1:
			Drawable drawable1 = getActivity().getApplicationContext().getResources().getDrawable(R.drawable.idrive_db_slides2);
			img.setImageDrawable(drawable1);
			textTitle.setText(getActivity().getApplicationContext().getResources().getString(R.string.slide2_title));
			textBottom.setText(getActivity().getApplicationContext().getResources().getString(R.string.slide2_content));
			textTitle.setTypeface(tface);
			linearLyt.setVisibility(View.GONE);
			limitedOffer.setVisibility(View.GONE);
			break;

		case 2:
			Drawable drawable2 = getActivity().getApplicationContext().getResources().getDrawable(R.drawable.idrive_db_slides3);
			img.setImageDrawable(drawable2);
			textTitle.setText(getActivity().getApplicationContext().getResources().getString(R.string.slide3_title));
			textBottom.setText(getActivity().getApplicationContext().getResources().getString(R.string.slide3_content));
			linearLyt.setVisibility(View.GONE);
			limitedOffer.setVisibility(View.GONE);
			textTitle.setTypeface(tface);
			break;
		
		case 3:
			// Page 3 leaves the bottom text as the layout defines it.
			linearLyt.setVisibility(View.VISIBLE);
			img.setVisibility(View.GONE);
			textTitle.setText(getActivity().getApplicationContext().getResources().getString(R.string.slide4_title));
			textTitle.setTypeface(tface);
			limitedOffer.setVisibility(View.VISIBLE);
			break;

		// Negative indexes and those above 3 only get the first picture, and every other view
		// keeps its layout defaults.
		default:
			Drawable drawable4 = getActivity().getApplicationContext().getResources().getDrawable(R.drawable.idrive_db_slides1);
			img.setImageDrawable(drawable4);
			break;
		}

		return rootView;
	}

	/**
	 * Returns the index read in onCreate.
	 */
	public int getPageNumber() {
		return mPageNumber;
	}
	
}
