/*
 * Starts the start screen through Robolectric and draws its decor view into a bitmap, which is
 * written as a PNG to target/start-screen.png. It then checks the gallery button's label and what
 * each button starts. The gallery button starts ViewPagerActivity with the three asset paths in
 * order and index 0; the favourites button starts the grid.
 */
package com.dorbevik.developers.nailart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as its launcher does; the start screen is drawn to target/start-screen.png. */
@RunWith(RobolectricTestRunner.class)
public class MainNailArtActivityTest {

    @Test
    public void startScreenLeadsToGalleryAndFavourites() throws Exception {
        MainNailArtActivity main = Robolectric.setupActivity(MainNailArtActivity.class);
        View screen = main.getWindow().getDecorView();
        // setupActivity has laid out the decor view, so its size is non-zero here; createBitmap
        // rejects a width or height of zero.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The target folder must already exist, since FileOutputStream does not create folders.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Button gallery = main.findViewById(R.id.btn_nailart);
        assertEquals("Nail Art", gallery.getText().toString());
        gallery.performClick();
        android.content.Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewPagerActivity.class.getName(), opened.getComponent().getClassName());
        // The list comes from listing the assets folder, so this also pins the order of that
        // listing.
        assertEquals(Arrays.asList("assets://nails/nail1.png", "assets://nails/nail2.png", "assets://nails/nail3.png"),
                opened.getStringArrayListExtra("listPath"));
        assertEquals(0, opened.getIntExtra("id", -1));

        main.findViewById(R.id.btn_favorites).performClick();
        assertEquals(FavoriteGridViewActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
