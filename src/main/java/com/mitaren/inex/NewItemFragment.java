/*
 * Posts a new item built from an app package name. While the name is typed, each change asks the
 * backend whether the package is taken and marks the field if it is. The post action first loads
 * the package's store page on its own request queue. On success, a background thread reads the
 * title and icon URL from the page with Jsoup. submitItem then sends them with the package and
 * category, and an error-free reply closes the activity with RESULT_OK. The instance is retained,
 * so packageName, title, logoUrl and posting survive configuration changes.
 */
package com.mitaren.inex;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.mitaren.inex.app.App;
import com.mitaren.inex.dialog.CategoryDialogFragment;
import com.mitaren.inex.util.ApiRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class NewItemFragment extends Fragment {

    private FragmentActivity activity;

    private ProgressDialog progressDialog;

    private EditText packageInput;

    /**
     * Set by validatePackageName on each text change and by the post action. It is read when the
     * check and submit requests build their bodies.
     */
    private String packageName = "";
    /**
     * title and logoUrl are filled from the store page on the background thread, then read on the
     * main thread by submitItem.
     */
    private String title = "";
    private String logoUrl = "";
    private TextView categoryLabel;

    /**
     * 0-based index into App's category list; the server's id is this plus 1.
     */
    private int categoryIndex = 0;

    /**
     * True from submitItem until its reply arrives. A view created in between shows the dialog
     * again.
     */
    private Boolean posting = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_new_item, container, false);

        // show the progress dialog
        if (posting) {
            showProgress();
        }

        packageInput = (EditText) view.findViewById(R.id.package_url);

        packageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Runs after every edit, so typing "com.app" sends seven checks, one for each
            // character. Without network nothing is sent, and an empty field is marked instead of
            // checked.
            @Override
            public void afterTextChanged(Editable s) {
                // Ask the server whether this package was already posted
                if (App.getInstance().isNetworkAvailable() && validatePackageName()) {
                    // 1 = POST
                    ApiRequest apiRequest = new ApiRequest(1, "https://backend.example/api/app.checkPackageName.inc.php", null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                boolean error = response.getBoolean("error");
                                // A true error flag is taken to mean the package was already
                                // posted, and the field shows the taken error. A false flag leaves
                                // the field as validatePackageName set it.
                                if (error) {
                                    packageInput.setError(getString(R.string.error_login_taken));
                                }
                            } catch (JSONException e) {

                            }
                        }

                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }) {

                        @Override
                        protected Map<String, String> getParams() {
                            // Request form parameters
                            Map<String, String> params = new HashMap<String, String>();
                            // Only the package name is sent. It is read when the body is built, so
                            // it is the latest value validatePackageName stored.
                            params.put("packageName", packageName);

                            return params;
                        }
                    };

                    App.getInstance().addToRequestQueue(apiRequest);
                }
            }
        });

        categoryLabel = (TextView) view.findViewById(R.id.label_item_category);

        LinearLayout itemCategory = (LinearLayout) view.findViewById(R.id.item_category_choose);
        itemCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCategoryDialog();
            }
        });

        updateCategoryLabel();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Retained across configuration changes, so onCreate and its intent read run only once per
        // instance.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        initProgressDialog();

        Intent intent = activity.getIntent();
        categoryIndex = intent.getIntExtra("categoryId", 0);

        // The server counts categories from 1, the list from 0
        if (categoryIndex > 0)
            categoryIndex--;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_post:
                if (App.getInstance().isNetworkAvailable()) {
                    // The name is used as typed, untrimmed, both in the store URL and in the
                    // posted form.
                    packageName = packageInput.getText().toString();

                    if (packageName.length() > 0) {
                        // getContext is null once the fragment is detached; then nothing is sent
                        // and no message is shown.
                        if (getContext() != null) {
                            // Only go on when the app's store page can be loaded
                            final RequestQueue queue = Volley.newRequestQueue(getContext());
                            String url = "https://play.google.com/store/apps/details?id=" + packageName;

                            // 0 = GET
                            StringRequest stringRequest = new StringRequest(0, url,
                                new Response.Listener<String>() {

                                    @Override
                                    public void onResponse(String response) {
                                        // Any successful reply counts. The body is not read here;
                                        // fetchPlayStoreDetails loads the page again.
                                        queue.stop();
                                        fetchPlayStoreDetails();
                                    }

                                }, new Response.ErrorListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        queue.stop();
                                        // The queue is stopped before the isAdded check, so it
                                        // ends even when the toast is skipped.
                                        if (!isAdded()) return;
                                        Toast.makeText(getActivity(), R.string.msg_request, Toast.LENGTH_SHORT).show();
                                    }

                                });

                            queue.add(stringRequest);
                        }

                    } else {
                        // An empty name only gets a toast here; the field error comes from the
                        // text watcher.
                        Toast.makeText(getActivity(), R.string.msg_request, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), getText(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
                }

                return true;
            default:
                return false;
        }
    }

    private void openCategoryDialog() {
        FragmentManager fm = activity.getFragmentManager();
        CategoryDialogFragment dialogFragment = new CategoryDialogFragment ();

        // pass some arguments in bundle
        Bundle bundle = new Bundle();
        bundle.putInt("categoryId", categoryIndex);
        dialogFragment.setArguments(bundle);

        dialogFragment.show(fm, "alert_dialog_post_mode");
    }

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
     * Jsoup does blocking network I/O, which Android forbids on the main thread. The page is
     * therefore fetched on a new thread, and the results are handed back with runOnUiThread.
     */
    private void fetchPlayStoreDetails() {
        new Thread(new Runnable() {
            public void run() {
                // a potentially  time consuming task

                try {

                    Document document = Jsoup.connect("https://play.google.com/store/apps/details?id=" + packageName).get();

                    // Elements.text joins the text of all matching headings with spaces. attr
                    // returns the src of the first matching image that has one. Both give an empty
                    // string when nothing matches.
                    Elements element_title = document.select("h1[itemprop=name]");
                    Elements element_image = document.select("img[itemprop=image]");

                    // If the page cannot be fetched, the item is not submitted.
                    title = element_title.text();
                    logoUrl = element_image.attr("src");


                } catch (IOException e) {

                    // On an I/O failure the toast is posted to the main thread, and submitItem is
                    // never reached.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, R.string.msg_request, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }

                // submitItem shows the progress dialog, so it is run on the main thread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        submitItem();
                    }
                });
            }
        }).start();

    }

    /**
     * Shows the progress dialog and posts the scraped title and logo URL with the package name,
     * category and account credentials.
     */
    private void submitItem() {
        posting = true;
        showProgress();

        // 1 = POST
        ApiRequest apiRequest = new ApiRequest(1, "https://backend.example/api/items.new.inc.php", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Only a reply without an error flag ends in finishWithResult, which closes the
                // screen with RESULT_OK. Otherwise the entered values stay for another attempt.
                if (!response.optBoolean("error")) {
                    finishWithResult();
                } else {
                    // A reply with the error flag set keeps the screen open and shows the request
                    // message.
                    Toast.makeText(getActivity(), getText(R.string.msg_request), Toast.LENGTH_SHORT).show();
                }

                // Runs after both branches. After finishWithResult, it only repeats what that
                // method already did.
                posting = false;
                hideProgress();
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure clears posting and the dialog and shows the network message;
                // the entered values stay.
                posting = false;
                hideProgress();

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
                // Back to the server's 1-based id, so index 0 is sent as "1".
                params.put("categoryId", Integer.toString((categoryIndex + 1)));
                params.put("packageUrl", packageName);
                params.put("title", title);
                params.put("logoUrl", logoUrl);

                return params;
            }
        };

        App.getInstance().addToRequestQueue(apiRequest);
    }

    /**
     * Closes the screen with RESULT_OK and an empty intent, so the caller learns only that a post
     * succeeded.
     */
    private void finishWithResult() {
        posting = false;
        hideProgress();

        Intent intent = new Intent();

        activity.setResult(Activity.RESULT_OK, intent);

        Toast.makeText(getActivity(), getText(R.string.msg_item_posted), Toast.LENGTH_SHORT).show();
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
     * Copies the field into packageName and then sets or clears the field's empty error. It
     * returns false only for an empty field; any other text passes here.
     */
    private Boolean validatePackageName() {
        Boolean valid = true;
        packageName = packageInput.getText().toString();

        if (packageName.length() == 0) {
            packageInput.setError(getString(R.string.error_field_empty));
            valid = false;
        } else {
            packageInput.setError(null);
        }

        return valid;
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
     * onCreateView shows it again while posting is true.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        hideProgress();
    }

}
