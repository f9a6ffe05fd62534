/*
 * Hosts NewItemFragment with menu_new_item and passes the category that CategoryDialogFragment
 * reports on to it as an index.
 */
package com.mitaren.inex;

import android.support.v4.app.Fragment;

import com.mitaren.inex.dialog.CategoryDialogFragment;

public class NewItemActivity extends HostActivity implements CategoryDialogFragment.CategorySelectionListener {

    @Override
    protected Fragment createFragment() {
        return new NewItemFragment();
    }

    @Override
    protected int getMenuId() {
        return R.menu.menu_new_item;
    }

    /**
     * The fragment in android.R.id.content must be a NewItemFragment, or the cast throws; the
     * dialog's position is applied unchanged as the category index.
     */
    @Override
    public void onItemSelected(int position) {
        ((NewItemFragment) getFragment()).setCategoryIndex(position);
    }
}
