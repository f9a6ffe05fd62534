/*
 * Fills the screen with an ImageView built in code and loads the "imgUrl" extra through App's
 * Volley ImageLoader. img_loading is passed as both the default and the error image, so it shows
 * while loading and stays if loading fails.
 */
package com.mitaren.inex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.mitaren.inex.app.App;

/**
 * Shows the image at the "imgUrl" extra.
 */
public class PhotoViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageView photoView = new ImageView(this);
        setContentView(photoView);

        App.getInstance().getImageLoader().get(getIntent().getStringExtra("imgUrl"),
                ImageLoader.getImageListener(photoView, R.drawable.img_loading, R.drawable.img_loading));
    }
}
