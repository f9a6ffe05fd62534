/*
 * Hosts CategoryFragment as the whole screen through HostActivity, with no options menu.
 */
package com.mitaren.inex;

import android.support.v4.app.Fragment;

public class CategoryActivity extends HostActivity {

    @Override
    protected Fragment createFragment() {
        return new CategoryFragment();
    }
}
