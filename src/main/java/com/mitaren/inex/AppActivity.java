/*
 * Shows nothing itself: onCreate calls authorizeAccount before starting MainActivity, then
 * finish() removes this activity so Back from the main screen does not return here.
 */
package com.mitaren.inex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.mitaren.inex.app.App;

/**
 * The launcher: authorizes the stored account, then opens the main screen.
 */
public class AppActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.getInstance().authorizeAccount();

        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
