/*
 * Handles a Firebase instance ID token refresh by fetching the current token and passing it to
 * App.getInstance().updateGcmToken.
 */
package com.mitaren.inex.service;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.mitaren.inex.app.App;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        App.getInstance().updateGcmToken(token);
    }
}
