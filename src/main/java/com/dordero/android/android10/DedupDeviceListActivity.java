/*
 * Hosts DedupDeviceListFragment. It reads the launch intent's extras (two flags, a share id, image
 * paths, per-image location and date maps, and a device list) and passes them on unchanged, under
 * the same keys, as the fragment's arguments.
 */
package com.dordero.android.android10;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.browse.DedupDeviceListFragment;
import app.util.AppUtils;

import com.dordero.android.idriveonline.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class DedupDeviceListActivity extends AppCompatActivity {

    private ArrayList<String> imagePaths = null;
    private HashMap<String, String> locations = null;
    private HashMap<String, String> dateTaken = null;
    private ArrayList<Hashtable<String, String>> devices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_dedup_list);

        AppUtils.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.toolbar_color));

        // These empty collections are overwritten below by the extras' values, which are null when
        // a key is absent.
        imagePaths = new ArrayList<>();
        locations = new HashMap<>();
        dateTaken = new HashMap<>();
        devices = new ArrayList<>();

        // getExtras() is used without a null check, so the activity must be started with extras.
        // The unchecked casts assume the sender put HashMaps and an ArrayList of Hashtable under
        // those keys.
        boolean isCountZero = getIntent().getExtras().getBoolean("isCountZero");
        String shareId = getIntent().getExtras().getString("share_id");
        boolean isSharedFromGallary = getIntent().getExtras().getBoolean("extras_sharefromGallery");
        imagePaths = getIntent().getExtras().getStringArrayList("listImgPath");
        locations = (HashMap<String, String>) getIntent().getExtras().getSerializable("locationForupload");
        dateTaken = (HashMap<String, String>) getIntent().getExtras().getSerializable("dateTakenForupload");
        devices = (ArrayList<Hashtable<String, String>>) getIntent().getExtras().getSerializable("listOfDevices");

        // Runs only on first creation. After recreation the fragment manager restores the fragment
        // with its saved arguments, and adding it again would create a second copy.
        if (savedInstanceState == null) {
        Fragment fragment = new DedupDeviceListFragment();
        FragmentTransaction fCompat = getSupportFragmentManager().beginTransaction();
        Bundle args = new Bundle();
        args.putBoolean("isCountZero", isCountZero);
        args.putString("share_id", shareId);
        args.putBoolean("extras_sharefromGallery", isSharedFromGallary);
        args.putStringArrayList("listImgPath", imagePaths);
        args.putSerializable("locationForupload", locations);
        args.putSerializable("dateTakenForupload", dateTaken);
        args.putSerializable("listOfDevices", devices);

        fragment.setArguments(args);
        fCompat.add(R.id.fragment, fragment, "DedupDeviceListFragment");
        // Because the transaction is on the back stack, the first back press removes the fragment
        // and a second one leaves the activity.
        fCompat.addToBackStack(null);
        fCompat.commit();
        }
    }
}
