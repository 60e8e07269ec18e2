/*
 * Drives the favourites flow end to end under Robolectric. Paths are stored through FavoritePaths,
 * the start screen's favourites button opens the grid, and a thumbnail tap starts the favourites
 * pager for a result. The pager's back, save and share buttons are then checked against the stored
 * list, the external storage folder, the media scanner broadcast and the stream shared through
 * MediaStore. Each test starts from a fresh MainNailArtActivity and destroys the ImageLoader
 * singleton afterwards.
 */
package com.dorbevik.developers.nailart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtevo.TouchImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import unnamed.FavoritePaths;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    private MainNailArtActivity main;

    @Before
    public void start() {
        main = Robolectric.setupActivity(MainNailArtActivity.class);
    }

    @After
    public void stopLoader() {
        ImageLoader.getInstance().destroy();
    }

    private FavoriteGridViewActivity openGrid() {
        main.findViewById(R.id.btn_favorites).performClick();
        return Ui.follow(main, FavoriteGridViewActivity.class);
    }

    /** Taps a thumbnail and starts the favourites pager as the grid asked, for result 7. */
    private FavoriteViewPagerActivity open(FavoriteGridViewActivity grid, int position) throws Exception {
        GridView thumbnails = grid.findViewById(R.id.gridView1);
        // performItemClick calls the grid's item listener as a tap would, passing the position
        // also as the row id.
        thumbnails.performItemClick(thumbnails.getChildAt(position), position, position);
        ShadowActivity.IntentForResult started = shadowOf(grid).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        assertEquals(FavoriteViewPagerActivity.class.getName(), started.intent.getComponent().getClassName());
        FavoriteViewPagerActivity pager = Robolectric.buildActivity(FavoriteViewPagerActivity.class, started.intent).setup().get();
        // Waits until the pager has built a page and its first child shows a loaded bitmap.
        // pictureColor stays 0 until the loader has set one.
        Ui.idleUntil(() -> pager.viewPager.getChildCount() > 0
                && Ui.pictureColor((TouchImageView) pager.viewPager.getChildAt(0)) != 0);
        return pager;
    }

    @Test
    public void gridShowsFavouritesAndOpensThemInTheFavouritesPager() throws Exception {
        // Two of the three asset pictures are stored, so the grid has two thumbnails: nail1 first
        // and nail3 second.
        FavoritePaths.save(main, "assets://nails/nail1.png");
        FavoritePaths.save(main, "assets://nails/nail3.png");
        FavoriteGridViewActivity grid = openGrid();
        GridView thumbnails = grid.findViewById(R.id.gridView1);
        assertEquals(2, thumbnails.getChildCount());
        ImageView second = (ImageView) thumbnails.getChildAt(1);
        // With three columns in the 320 px wide grid, each thumbnail is 320 / 3 = 106 px wide.
        assertEquals(320 / 3, second.getWidth());
        // Waits for the loader to put nail3, blue at its centre, into the second thumbnail.
        Ui.idleUntil(() -> Ui.pictureColor(second) == android.graphics.Color.BLUE);

        FavoriteViewPagerActivity pager = open(grid, 1);
        // The pager opens on the tapped position, and the toggle shows that picture as a
        // favourite.
        assertEquals(1, pager.viewPager.getCurrentItem());
        assertTrue(pager.favoriteToggle.isChecked());
        // A drag from x 40 to x 300 moves the finger right, which turns back to page 0, the red
        // nail1.
        Ui.drag(pager.viewPager, 40, 300, 160);
        assertEquals(0, pager.viewPager.getCurrentItem());
        assertEquals(GalleryTest.RED, Ui.pictureColor((TouchImageView) pager.viewPager.getChildAt(0)));
        // Viewing and paging store nothing new: the list still holds the two saved paths in their
        // order.
        assertEquals(Arrays.asList("assets://nails/nail1.png", "assets://nails/nail3.png"), FavoritePaths.load(pager));

        // Back both finishes the pager with RESULT_CANCELED and starts the grid activity
        // explicitly, and both are checked below.
        pager.findViewById(R.id.main_mask_back).performClick();
        assertTrue(pager.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pager).getResultCode());
        assertEquals(FavoriteGridViewActivity.class.getName(),
                shadowOf(pager).getNextStartedActivity().getComponent().getClassName());
        // Robolectric does not deliver the result by itself, so the cancelled result is handed to
        // the grid here. After redrawing, the grid still holds both thumbnails.
        shadowOf(grid).receiveResult(shadowOf(grid).peekNextStartedActivity(), Activity.RESULT_CANCELED, null);
        Ui.drawFrames(thumbnails);
        assertEquals(2, thumbnails.getChildCount());
    }

    @Test
    public void gridOpensEmptyWithoutFavouritesAndBackReturnsToStartScreen() {
        FavoriteGridViewActivity grid = openGrid();
        // With nothing stored, the grid has no children at all.
        assertEquals(0, ((GridView) grid.findViewById(R.id.gridView1)).getChildCount());
        // Back from the grid starts MainNailArtActivity explicitly.
        grid.findViewById(R.id.main_mask_back).performClick();
        Intent start = shadowOf(grid).getNextStartedActivity();
        assertEquals(MainNailArtActivity.class.getName(), start.getComponent().getClassName());
    }

    @Test
    public void favouritesPagerSavesAndSharesThePictureOnScreenWhenTapped() throws Exception {
        FavoritePaths.save(main, "assets://nails/nail1.png");
        FavoritePaths.save(main, "assets://nails/nail3.png");
        FavoriteViewPagerActivity pager = open(openGrid(), 0);
        // Both pages must show their loaded pictures, red nail1 and blue nail3, before a button is
        // tapped. Only then can the checks below tell which page's picture was used.
        Ui.idleUntil(() -> Ui.pictureColor((TouchImageView) pager.viewPager.getChildAt(0)) == GalleryTest.RED
                && Ui.pictureColor((TouchImageView) pager.viewPager.getChildAt(1)) == android.graphics.Color.BLUE);
        // Saved pictures go into a folder named after the app at the root of external storage.
        File folder = new File(Environment.getExternalStorageDirectory(), pager.getString(R.string.app_name));

        // Save is tapped on page 0, and the pager turns to page 1 before the background work runs.
        // The file must still hold page 0's red picture, cropped to 240 x 320.
        Ui.tapThenTurn(pager.findViewById(R.id.btn_save), pager.viewPager, 1);
        Ui.idleUntil(() -> !pager.progressDialog.isShowing());
        String[] saved = folder.list();
        assertEquals(1, saved.length);
        assertTrue(saved[0].matches("Image-\\d{13}\\.png"));
        GalleryTest.assertPicture(BitmapFactory.decodeStream(new FileInputStream(new File(folder, saved[0]))));
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                shadowOf(pager.getApplication()).getBroadcastIntents().get(0).getAction());

        // The first row inserted into Robolectric's MediaStore ends in 1. Registering an output
        // stream for that row captures the bytes that the share writes.
        Uri row = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream shared = new ByteArrayOutputStream();
        shadowOf(pager.getContentResolver()).registerOutputStream(row, shared);
        // Share is tapped on the blue page 1, then the pager turns to page 0. The share still
        // writes a second file and sends the MediaStore row, and the captured PNG must be blue.
        Ui.tapThenTurn(pager.findViewById(R.id.btn_share), pager.viewPager, 0);
        Ui.idleUntil(() -> !pager.progressDialog.isShowing());
        assertEquals(2, folder.list().length);
        Intent send = shadowOf(pager).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertEquals(row, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(android.graphics.Color.BLUE,
                BitmapFactory.decodeByteArray(shared.toByteArray(), 0, shared.size()).getPixel(0, 0));
    }
}
