/*
 * Lists the account's notifications in a ListView built in code. onCreate starts a single POST
 * whose response appends each parsed UserNotification, resets App's notification count to 0 and
 * refreshes the adapter. A network failure only shows a toast and leaves the list empty.
 */
package com.mitaren.inex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mitaren.inex.adapter.NotificationAdapter;
import com.mitaren.inex.app.App;
import com.mitaren.inex.model.UserNotification;
import com.mitaren.inex.util.ApiRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's notifications, newest first.
 */
public class NotificationsActivity extends AppCompatActivity {

    /**
     * Filled once by the response and handed to the adapter at creation.
     */
    private final ArrayList<UserNotification> notifications = new ArrayList<>();
    private NotificationAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ListView listView = new ListView(this);
        setContentView(listView);

        adapter = new NotificationAdapter(this, notifications);
        listView.setAdapter(adapter);

        // Loaded once per activity creation; there is no refresh.
        loadNotifications();
    }

    private void loadNotifications() {
        ApiRequest request = new ApiRequest(Request.Method.POST, "https://app.example/api/notifications.get.inc.php", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // When "error" is true, nothing is added and the stored count is left as it
                    // was.
                    if (!response.getBoolean("error")) {
                        JSONArray notificationsArray = response.getJSONArray("notifications");
                        for (int i = 0; i < notificationsArray.length(); i++) {
                            // Appended in the order the server sends them.
                            notifications.add(new UserNotification(notificationsArray.getJSONObject(i)));
                        }
                        // The server counts them as read once they are sent.
                        App.getInstance().setNotificationsCount(0);
                        // The adapter is notified after the count reset, which the drawer badge
                        // reads when MainActivity resumes.
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(NotificationsActivity.this, R.string.msg_network_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Identifies the account by the stored id and access token from App.
                Map<String, String> params = new HashMap<String, String>();
                params.put("clientId", "YOUR_CLIENT_ID");
                params.put("accountId", Long.toString(App.getInstance().getAccountId()));
                params.put("accessToken", App.getInstance().getAccessToken());
                return params;
            }
        };
        App.getInstance().addToRequestQueue(request);
    }
}
