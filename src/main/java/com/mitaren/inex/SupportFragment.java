/*
 * Lets the user send a support message made of a subject chosen from a spinner and a detail text
 * capped at 1000 characters, sent from the options menu. onOptionsItemSelected copies both into
 * fields that getParams reads when the request is built. sendTicket shows a modal progress dialog
 * while the request runs. The retained instance and the sending flag let a recreated view show the
 * dialog again while a request is still out. The activity title counts down the characters left.
 */
package com.mitaren.inex;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mitaren.inex.app.App;
import com.mitaren.inex.util.ApiRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SupportFragment extends Fragment {

    private Spinner subjectSpinner;
    private EditText detailInput;

    private ProgressDialog progressDialog;
    private FragmentActivity activity;

    private String subject;
    private String detail;

    /**
     * True from sendTicket until either listener runs.
     */
    private Boolean sending = false;

    /**
     * Not cancelable, so the user cannot dismiss it while the request runs.
     */
    private void createProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.msg_loading));
        progressDialog.setCancelable(false);
    }

    /**
     * The isShowing checks make repeated show and hide calls harmless.
     */
    private void showProgress() {
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    private void sendTicket() {

        sending = true;

        showProgress();

        ApiRequest request = new ApiRequest(1,
                "https://app.example/api/support.sendTicket.inc.php", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // The reply body is not read; reaching this listener shows the success message and
                // finishes the host activity.
                sending = false;

                hideProgress();

                Toast.makeText(getActivity(), getText(R.string.msg_ticket_send_success),
                        Toast.LENGTH_SHORT).show();

                activity.finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the form stays open with its text so the user can send again.
                sending = false;

                hideProgress();

                Toast.makeText(getActivity(), getText(R.string.error_data_loading),
                        Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("clientId", "YOUR_CLIENT_ID");
                params.put("accountId",
                         Long.toString(App.getInstance().getAccountId()));
                params.put("accessToken",
                         App.getInstance().getAccessToken());
                // subject and detail were copied in onOptionsItemSelected just before sendTicket.
                params.put("subject", subject);
                params.put("detail", detail);

                return params;
            }
        };

        App.getInstance().addToRequestQueue(request);
    }

    /**
     * setFilters replaces any filters from the layout with this single 1000-character cap, which
     * also keeps the title countdown at 0 or above.
     */
    private void limitDetailLength() {
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(1000);
        detailInput.setFilters(filterArray);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_support,
                container, false);

        // The retained instance keeps sending across rotation, so the dialog reappears over the
        // new view.
        if (sending) showProgress();

        subjectSpinner = (Spinner) root.findViewById(R.id.subject_spinner);
        detailInput = (EditText) root.findViewById(R.id.detail);

        String[] subjectItems = getResources()
                .getStringArray(R.array.array_subject);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, subjectItems);

        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);

        subjectSpinner.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        subjectSpinner.setPrompt("Subject");

        detailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Example: 250 characters typed shows 750 in the title; clearing the text restores
                // the screen title.
                int len = s.length();
                if (len==0)
                    activity
                        .setTitle(getText(R.string.title_activity_support));
                else
                    activity.setTitle(Integer.toString(1000 - len));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        limitDetailLength();

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        // Keeps this instance across configuration changes, so the listeners of a request in
        // flight still point at the live fragment.
        setRetainInstance(true);
        // Needed for onOptionsItemSelected to receive the send action.
        setHasOptionsMenu(true);

        createProgressDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id==R.id.action_send) {
            // Both values are copied now because getParams reads them later, when the queued
            // request is built.
            subject = subjectSpinner.getSelectedItem().toString();
            detail = detailInput.getText().toString();
            // Empty detail is rejected with a toast and nothing is sent.
            if (detail.length()>0) {
                sendTicket();
            } else {
                Toast.makeText(getActivity(), getString(R.string.error_field_empty),
                        Toast.LENGTH_SHORT).show();
            }
            // true marks the send action as handled; other items return false.
            return true;
        }

        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dismisses the dialog so it does not outlive the host activity.
        hideProgress();
    }
}
