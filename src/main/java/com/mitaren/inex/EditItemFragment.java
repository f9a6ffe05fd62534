/*
 * Edits an existing item's title, logo URL and category and saves them to the backend. onCreate
 * reads the item from the launching intent and shifts the category to a 0-based list index, and
 * onCreateView fills the fields and shows the logo. The save menu action checks the fields and
 * posts them. An error-free reply ends the activity with RESULT_OK and the edited values. The
 * instance is retained across configuration changes, so its fields and the loading flag outlive
 * the view.
 */
package com.mitaren.inex;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.mitaren.inex.app.App;
import com.mitaren.inex.dialog.CategoryDialogFragment;
import com.mitaren.inex.util.ApiRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditItemFragment extends Fragment {

    private FragmentActivity activity;

    private ProgressDialog progressDialog;

    private EditText titleInput;
    private EditText logoUrlInput;

    private String title = "";
    private String logoUrl = "";
    private TextView categoryLabel;

    /**
     * The item's position in the caller's list, returned unchanged in the result.
     */
    private int position = 0;
    /**
     * 0-based index into App's category list; the server's id is this plus 1.
     */
    private int categoryIndex = 0;

    private long itemId = 0;

    private ImageLoader imageLoader = App.getInstance().getImageLoader();

    /**
     * True from the save action until a reply arrives. A view created in between shows the
     * progress dialog again.
     */
    private Boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_item, container, false);

        // show the progress dialog
        if (loading) {
            showProgress();
        }

        titleInput = (EditText) view.findViewById(R.id.item_title);
        logoUrlInput = (EditText) view.findViewById(R.id.logo_url);
        ImageView imageView = (ImageView) view.findViewById(R.id.choice_item_mg);
        categoryLabel = (TextView) view.findViewById(R.id.label_item_category);

        LinearLayout itemCategory = (LinearLayout) view.findViewById(R.id.item_category_choose);
        itemCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCategoryDialog();
            }
        });

        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Marks the field as soon as it is emptied. The save action checks the same
                // condition before sending.
                if (titleInput.length() == 0) {
                    titleInput.setError(getString(R.string.error_field_empty));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        logoUrlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (logoUrlInput.length() == 0) {
                    logoUrlInput.setError(getString(R.string.error_field_empty));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // The fields are filled from title and logoUrl. These hold the intent values or, after a
        // save attempt, what the user entered, so a recreated view keeps the edits.
        titleInput.setText(title);
        logoUrlInput.setText(logoUrl);
        // The URI is set directly first. For a non-empty URL, the image loader then fetches it and
        // shows the default photo while loading and on failure.
        imageView.setImageURI(Uri.parse(logoUrl));

        // Repeats the field's initializer in case it yielded null at construction.
        if (imageLoader == null)
            imageLoader = App.getInstance().getImageLoader();

        if (logoUrl.length() != 0) {
            imageLoader.get(logoUrl, ImageLoader.getImageListener(imageView, R.drawable.profile_default_photo, R.drawable.profile_default_photo));
        }


        updateCategoryLabel();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Retained: after a rotation the same instance, with its fields, is attached to the new
        // activity and onCreate does not run again, so the intent is read only once.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        initProgressDialog();

        Intent intent = activity.getIntent();
        categoryIndex = intent.getIntExtra("categoryId", 0);
        itemId = intent.getLongExtra("itemId", 0);
        position = intent.getIntExtra("position", 0);
        // title and logoUrl are null when the intent lacks those extras.
        title = intent.getStringExtra("title");
        logoUrl = intent.getStringExtra("logoUrl");

        // The server counts categories from 1, the list from 0
        if (categoryIndex > 0)
            categoryIndex--;
    }

    /**
     * Handles the save action and reports it as consumed. Any other item returns false so it is
     * handled elsewhere.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_save_post:
                if (App.getInstance().isNetworkAvailable()) {
                    // Only the title is trimmed; the logo URL is sent as typed. For example, "
                    // Maps " is kept and sent as "Maps".
                    title = titleInput.getText().toString().trim();
                    logoUrl = logoUrlInput.getText().toString();

                    // With either field empty (the title once trimmed) nothing is sent; the text
                    // watchers have already marked an emptied field.
                    if (title.length() > 0 && logoUrlInput.length() > 0) {
                        loading = true;
                        saveItem();
                    }

                } else {
                    Toast.makeText(getActivity(), getText(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
                }

                return true;
            default:
                return false;
        }
    }

    /**
     * Opens the category picker and passes it the current 0-based index.
     */
    private void openCategoryDialog() {
        FragmentManager fm = activity.getFragmentManager();
        CategoryDialogFragment dialogFragment = new CategoryDialogFragment ();

        // pass some arguments in bundle
        Bundle bundle = new Bundle();
        bundle.putInt("categoryId", categoryIndex);
        dialogFragment.setArguments(bundle);

        dialogFragment.show(fm, "alert_dialog_post_mode");
    }

    /**
     * Built once in onCreate with the activity of that moment. It is not cancelable, so a back
     * press cannot dismiss it while a save is pending.
     */
    private void initProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.msg_loading));
        progressDialog.setCancelable(false);
    }

    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Posts the edited fields with the account id and access token. Volley delivers the listeners
     * on the main thread.
     */
    private void saveItem() {
        // hide keyboard
        InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mgr != null && getView() != null) {
            mgr.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }

        // 1 = POST
        ApiRequest apiRequest = new ApiRequest(1, "https://backend.example/api/items.edit.inc.php", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // loading is cleared before the isAdded check, so a reply that arrives while
                // detached does not bring the dialog back on the next view.
                loading = false;
                if (!isAdded()) return;
                try {
                    boolean error = response.getBoolean("error");
                    // An error flag of true leaves the screen open without a message, and a JSON
                    // error is ignored the same way.
                    if (!error) {
                        finishWithResult();
                    }
                } catch (JSONException e) {

                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;
                if (!isAdded()) return;
                Toast.makeText(getActivity(), getText(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Request form parameters
                Map<String, String> params = new HashMap<String, String>();
                params.put("clientId", "YOUR_CLIENT_ID");
                params.put("accountId", Long.toString(App.getInstance().getAccountId()));
                params.put("accessToken", App.getInstance().getAccessToken());
                params.put("itemId", Long.toString(itemId));
                // Converted back to the server's 1-based id, so index 2 is sent as "3".
                params.put("categoryId", Integer.toString((categoryIndex + 1)));
                params.put("title", title);
                params.put("logoUrl", logoUrl);

                return params;
            }
        };

        App.getInstance().addToRequestQueue(apiRequest);
    }

    /**
     * Closes the screen with RESULT_OK and an intent carrying the list position, the 1-based
     * category and the saved title and logo URL.
     */
    private void finishWithResult() {
        loading = false;
        hideProgress();

        Intent intent = new Intent();
        intent.putExtra("position", position);
        intent.putExtra("categoryId", (categoryIndex + 1));
        intent.putExtra("title", title);
        intent.putExtra("logoUrl", logoUrl);

        activity.setResult(Activity.RESULT_OK, intent);

        Toast.makeText(getActivity(), getText(R.string.msg_item_saved), Toast.LENGTH_SHORT).show();
        activity.finish();
    }

    /**
     * If the category list is not loaded yet, App is asked to load it and the label stays as it is
     * until this runs again. Otherwise categoryIndex must be below the list size.
     */
    private void updateCategoryLabel() {
        ArrayList<String> categories = App.getInstance().getCategories();

        if (categories.size() != 0) {
            categoryLabel.setText(categories.get(categoryIndex));
        } else {
            App.getInstance().loadCategories();
        }
    }

    /**
     * Stores a new 0-based index and refreshes the label to match.
     */
    public void setCategoryIndex(int categoryIndex) {
        this.categoryIndex = categoryIndex;
        updateCategoryLabel();
    }

    /**
     * Dismisses the dialog when the fragment leaves its activity, as during a rotation.
     * onCreateView shows it again while loading is true.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        hideProgress();
    }
}
