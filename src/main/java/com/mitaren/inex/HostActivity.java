/*
 * Subclasses supply the fragment and, optionally, a menu id. onCreate adds the fragment into
 * android.R.id.content only on first creation, and getFragment finds it again by that id. This
 * lets subclasses forward dialog results to it.
 */
package com.mitaren.inex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

/**
 * Hosts one screen's fragment as the whole content, below the action bar. The fragment reads the
 * activity's intent itself.
 */
public abstract class HostActivity extends AppCompatActivity {

    protected abstract Fragment createFragment();

    /**
     * The menu whose items the fragment handles, or 0 for none.
     */
    protected int getMenuId() {
        return 0;
    }

    protected Fragment getFragment() {
        // Looks the fragment up by container id instead of keeping a reference, so it also finds
        // the fragment restored after the activity is recreated.
        return getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, createFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getMenuId() != 0) {
            // getMenuId is asked twice; subclasses return a constant, so both calls agree.
            getMenuInflater().inflate(getMenuId(), menu);
        }
        return super.onCreateOptionsMenu(menu);
    }
}
