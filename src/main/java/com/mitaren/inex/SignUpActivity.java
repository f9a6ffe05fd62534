/*
 * Validates the two fields locally, then POSTs them with the client id to account.signUp.
 * App.parseAccount decides success from the response: on success the activity returns RESULT_OK
 * and closes, otherwise it marks the username field. MainActivity starts this screen with request
 * code 101 when a signed-out user taps an account row.
 */
package com.mitaren.inex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mitaren.inex.app.App;
import com.mitaren.inex.util.ApiRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Makes an account from a username and a password and signs it in; RESULT_OK tells the caller.
 */
public class SignUpActivity extends AppCompatActivity {

    private EditText usernameInput;
    private EditText passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        usernameInput = (EditText) findViewById(R.id.username);
        passwordInput = (EditText) findViewById(R.id.password);

        findViewById(R.id.sign_up_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });
    }

    private void signUp() {
        // The username is trimmed but the password is not, so spaces in a password are sent as
        // typed.
        final String username = usernameInput.getText().toString().trim();
        final String password = passwordInput.getText().toString();

        // Username is checked first, so only one field shows an error at a time and no request is
        // sent until both are non-empty.
        if (username.length() == 0) {
            usernameInput.setError(getString(R.string.error_field_empty));
            return;
        }
        if (password.length() == 0) {
            passwordInput.setError(getString(R.string.error_field_empty));
            return;
        }

        ApiRequest request = new ApiRequest(Request.Method.POST, "https://app-server.example/api/account.signUp.inc.php", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The server refuses a name that is taken.
                if (App.getInstance().parseAccount(response)) {
                    // The result is set before finish so the caller receives RESULT_OK.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    usernameInput.setError(getString(R.string.error_login_taken));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network failure the activity stays open with the typed values, so the user
                // can tap again.
                Toast.makeText(SignUpActivity.this, R.string.msg_network_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // username and password are the final locals captured when the button was tapped,
                // so edits made while the request runs are not sent.
                Map<String, String> params = new HashMap<String, String>();
                params.put("clientId", "YOUR_CLIENT_ID");
                params.put("username", username);
                params.put("password", password);
                return params;
            }
        };
        App.getInstance().addToRequestQueue(request);
    }
}
