package com.dordero.android.idriveonline.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.fragments.UploadedFragment;
import com.dordero.android.idriveonline.fragments.UploadingFragment;
import com.google.android.material.tabs.TabLayout;

/**
 * The files of the category being backed up (extra int "category": 1 photos, 2 videos, 6 music,
 * 7 other files), in two tabs: those in progress (UploadingFragment) and those completed
 * (UploadedFragment). The backup screen opens it from the category's row.
 */
public class UploadProgressActivity extends IDriveActivity {

    private int category;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, getClass().getName());
        setContentView(R.layout.activity_upload_progress);
        category = getIntent().getIntExtra("category", 1);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(titleFor(category));
        }

        TabLayout tabs = (TabLayout) findViewById(R.id.upload_progress_tabs);
        tabs.addTab(tabs.newTab().setText(R.string.UPLOAD_TABACTIVITY_INPROGRESS));
        tabs.addTab(tabs.newTab().setText(R.string.UPLOAD_TABACTIVITY_COMPLETED));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        if (savedInstanceState == null) {
            showTab(0);
        }
    }

    private int titleFor(int category) {
        switch (category) {
            case 2:
                return R.string.videos;
            case 6:
                return R.string.music;
            case 7:
                return R.string.backup_other_files;
            default:
                return R.string.photos;
        }
    }

    private void showTab(int position) {
        Fragment fragment = position == 0 ? new UploadingFragment() : new UploadedFragment();
        Bundle args = new Bundle();
        args.putInt("category", category);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.upload_progress_content, fragment)
                .commit();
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
