package com.dordero.android.idriveonline.phone;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;

import common.AppUtils;

/**
 * Single-pane screen for one backed-up contact. ContactActivity starts it when it has no detail
 * pane. It reuses R.layout.contactactivity and puts MyContactDetailsFragment in the list
 * container, with this intent's extras (contact, strversion, isMyPhone, path, device_id,
 * isDualPane, isfromShare) as its arguments.
 */
public class ContactDetailActivity extends IDriveActivity {
    private Bundle extras;

    private void setupDetailFragment(Bundle extras) {
        MyContactDetailsFragment detailFragment = MyContactDetailsFragment.getInstance(extras);
        // An empty container gets the fragment on first creation. After a recreate, a fresh
        // instance built from the same extras takes the place of the restored one.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().findFragmentById(R.id.id_contactlistfragment) == null ? getSupportFragmentManager()
                .beginTransaction().add(R.id.id_contactlistfragment, detailFragment) : getSupportFragmentManager().beginTransaction()
                .replace(R.id.id_contactlistfragment, detailFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, this.getClass().getName());
        setContentView(R.layout.contactactivity);

        // The whole extras bundle, as sent by ContactActivity, is passed on unchanged as the
        // fragment's arguments.
        extras = getIntent().getExtras();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.CONTACT_lISTITEM);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        AppUtils.setStatusBarColor(this.getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));

        setupDetailFragment(extras);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
