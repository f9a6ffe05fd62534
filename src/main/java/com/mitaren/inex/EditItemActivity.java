/*
 * Hosts EditItemFragment with menu_edit_item and passes the category that CategoryDialogFragment
 * reports on to it as an index.
 */
package com.mitaren.inex;

import android.support.v4.app.Fragment;

import com.mitaren.inex.dialog.CategoryDialogFragment;

public class EditItemActivity extends HostActivity implements CategoryDialogFragment.CategorySelectionListener {

    @Override
    protected Fragment createFragment() {
        return new EditItemFragment();
    }

    @Override
    protected int getMenuId() {
        return R.menu.menu_edit_item;
    }

    /**
     * The fragment in android.R.id.content must be an EditItemFragment, or the cast throws; the
     * dialog's position is applied unchanged as the category index.
     */
    @Override
    public void onItemSelected(int position) {
        ((EditItemFragment) getFragment()).setCategoryIndex(position);
    }
}
