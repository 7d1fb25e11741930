/*
 * An empty fragment with no views, state or behaviour.
 */
package com.dordero.android.idriveonline.fragments;

import androidx.fragment.app.Fragment;

public class TimeLineViewFragment extends Fragment {
}
