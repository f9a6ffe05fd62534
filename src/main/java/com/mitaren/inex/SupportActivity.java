/*
 * Hosts SupportFragment with menu_support, whose items the fragment handles.
 */
package com.mitaren.inex;

import android.support.v4.app.Fragment;

public class SupportActivity extends HostActivity {

    @Override
    protected Fragment createFragment() {
        return new SupportFragment();
    }

    @Override
    protected int getMenuId() {
        return R.menu.menu_support;
    }
}
