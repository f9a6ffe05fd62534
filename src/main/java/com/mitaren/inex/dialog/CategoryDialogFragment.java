/*
 * Single-choice dialog listing the categories from the App singleton, with one row preselected
 * from the "categoryId" argument; pressing OK reports the checked position to the hosting
 * activity. onAttach stores the activity as the listener before the dialog is built, and the
 * positive button reads the checked row from the dialog's list view at click time.
 */
package com.mitaren.inex.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.mitaren.inex.R;
import com.mitaren.inex.app.App;

import java.util.ArrayList;

public class CategoryDialogFragment extends DialogFragment {


    public interface CategorySelectionListener {
        public void onItemSelected(int position);
    }

    private CategorySelectionListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement CategorySelectionListener fails here, when the fragment
        // attaches, rather than later at the OK click.
        try {
            listener = (CategorySelectionListener) activity;
        } catch (ClassCastException e) {
            // The hosting activity does not implement the listener interface
            throw new ClassCastException(activity.toString()
                    + " must implement AlertPositiveListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList<String> categories = App.getInstance().getCategories();
        CharSequence[] charSequence = categories.toArray(new CharSequence[categories.size()]);

        // The fragment needs an arguments bundle; the value is used as a list position, so
        // categoryId 2 checks the third category and a missing key checks the first.
        int checked = getArguments().getInt("categoryId", 0);

        AlertDialog.Builder mBuilder =
                new AlertDialog.Builder(getActivity());
        mBuilder.setTitle(getText(R.string.label_post_to_dialog_title));
        // A null item listener means taps only move the check mark; the choice is read when OK is
        // pressed, and Cancel dismisses with no callback.
        mBuilder.setSingleChoiceItems(charSequence, checked, null);
        mBuilder.setPositiveButton(getText(R.string.action_ok), positiveClickListener);
        mBuilder.setNegativeButton(getText(R.string.action_cancel), null);
        return mBuilder.create();
    }

    private final DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            int item = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
            listener.onItemSelected(item);
        }
    };
}
