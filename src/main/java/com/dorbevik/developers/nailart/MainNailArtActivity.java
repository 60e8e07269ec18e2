package com.dorbevik.developers.nailart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The start screen: one button opens the gallery pager on its first picture, the other the
 * favourites grid.
 */
public class MainNailArtActivity extends Activity implements OnClickListener {
    // The gallery's pictures, shipped under assets/nails.
    private static final String PICTURE_FOLDER = "nails";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.btn_nailart).setOnClickListener(this);
        findViewById(R.id.btn_favorites).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_nailart:
                // The image loader reads "assets://" URIs.
                ArrayList<String> paths = new ArrayList<String>();
                try {
                    // The paths keep the order in which AssetManager.list returns the names. If
                    // listing fails, the stack trace is printed and the gallery still opens, with
                    // only the paths added before the failure, possibly none.
                    for (String name : getAssets().list(PICTURE_FOLDER)) {
                        paths.add("assets://" + PICTURE_FOLDER + "/" + name);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Intent gallery = new Intent(this, ViewPagerActivity.class);
                gallery.putExtra("listPath", paths);
                gallery.putExtra("id", 0);
                startActivity(gallery);
                break;

            case R.id.btn_favorites:
                startActivity(new Intent(this, FavoriteGridViewActivity.class));
                break;

            default:
                break;
        }
    }
}
