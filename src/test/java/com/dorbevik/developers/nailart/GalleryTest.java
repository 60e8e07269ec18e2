/*
 * Exercises the main gallery pager, opened from the start screen on the three asset pictures. It
 * covers page turning by swipe, a pinch zoom that pans before the page turns, the favourite toggle
 * against FavoritePaths, save and share through external storage and MediaStore, and the note's
 * font. Every test starts with the gallery open and its first, red picture loaded, and destroys
 * the ImageLoader singleton afterwards. FavoritesTest reuses RED, MAGENTA and assertPicture as its
 * expected colours and saved size.
 */
package com.dorbevik.developers.nailart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtevo.MyTextViewStyle;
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
import org.robolectric.shadows.ShadowToast;

import unnamed.FavoritePaths;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    static final int RED = Color.RED;
    static final int MAGENTA = Color.MAGENTA;
    private MainNailArtActivity main;
    private ViewPagerActivity gallery;

    @Before
    public void openGallery() throws Exception {
        main = Robolectric.setupActivity(MainNailArtActivity.class);
        main.findViewById(R.id.btn_nailart).performClick();
        gallery = Ui.follow(main, ViewPagerActivity.class);
        // pictureColor is 0 until a bitmap is set, so this waits for the loader to fill page 0.
        Ui.idleUntil(() -> Ui.pictureColor(page(0)) == RED);
    }

    @After
    public void stopLoader() {
        ImageLoader.getInstance().destroy();
    }

    private TouchImageView page(int index) {
        return (TouchImageView) gallery.viewPager.getChildAt(index);
    }

    @Test
    public void startScreenOpensGalleryOnFirstPictureAndSwipeShowsSecond() throws Exception {
        assertEquals(0, gallery.viewPager.getCurrentItem());

        // A drag from x 300 to x 40 moves the finger left, which turns to the next page.
        Ui.drag(gallery.viewPager, 300, 40, 160);
        assertEquals(1, gallery.viewPager.getCurrentItem());
        Ui.idleUntil(() -> Ui.pictureColor(page(1)) == MAGENTA);
    }

    @Test
    public void zoomedPicturePansUntilItsEdgeBeforeThePageTurns() throws Exception {
        // A fitted picture has nothing hidden, so the pager is free to turn the page.
        assertFalse(page(0).canPanHorizontally(1));
        // Two fingers move apart along the diagonal, so the pager takes no horizontal drag.
        Ui.touch(gallery.viewPager, MotionEvent.ACTION_DOWN, 60, 60);
        // The fingers start at (60, 60) and (260, 260), about 283 px apart, and end at (-40, -40)
        // and (360, 360), about 566 px apart. That is a zoom of about two.
        Ui.touch(gallery.viewPager, Ui.second(MotionEvent.ACTION_POINTER_DOWN), 60, 60, 260, 260);
        for (int spread = 10; spread <= 100; spread += 10) {
            Ui.touch(gallery.viewPager, MotionEvent.ACTION_MOVE, 60 - spread, 60 - spread, 260 + spread, 260 + spread);
        }
        Ui.touch(gallery.viewPager, Ui.second(MotionEvent.ACTION_POINTER_UP), -40, -40, 360, 360);
        Ui.touch(gallery.viewPager, MotionEvent.ACTION_UP, -40, -40);
        // After the zoom, the picture overflows both sides, so a drag in either direction pans
        // first.
        assertTrue(page(0).canPanHorizontally(1));
        assertTrue(page(0).canPanHorizontally(-1));

        // Each 40 px drag to the left pans the picture while the pager stays on page 0. The loop
        // ends once nothing is hidden past the right edge.
        while (page(0).canPanHorizontally(1)) {
            Ui.drag(gallery.viewPager, 200, 160, 160);
            assertEquals("a zoomed picture pans", 0, gallery.viewPager.getCurrentItem());
        }
        // Only the right side was used up; the left side is still hidden.
        assertTrue(page(0).canPanHorizontally(-1));
        // With the right edge reached, the same leftward swipe now turns the page.
        Ui.drag(gallery.viewPager, 300, 40, 160);
        assertEquals("at its edge the page turns", 1, gallery.viewPager.getCurrentItem());
    }

    @Test
    public void favouriteToggleStoresPicturesAndShowsTheStoredStateWhenPagesAreBuilt() throws Exception {
        // Nothing is stored yet, so the first picture starts unchecked, and the click stores
        // nail1.
        assertFalse(gallery.favoriteButton.isChecked());
        gallery.favoriteButton.performClick();
        Ui.drag(gallery.viewPager, 300, 40, 160);
        // As the message says, the toggle shows the stored state of the page built last. Turning
        // to page 1 builds page 2, nail3, which is not stored.
        assertFalse("page 2 is built while the second picture is on screen", gallery.favoriteButton.isChecked());
        gallery.favoriteButton.performClick();
        assertEquals(Arrays.asList("assets://nails/nail1.png", "assets://nails/nail2.png"), FavoritePaths.load(gallery));

        Ui.drag(gallery.viewPager, 300, 40, 160);
        gallery.favoriteButton.performClick();
        assertFalse(gallery.favoriteButton.isChecked());
        assertEquals("unchecking stores nothing", 2, FavoritePaths.load(gallery).size());
        // Turning back to page 1 builds page 0, nail1, which is stored, so the toggle shows
        // checked.
        Ui.drag(gallery.viewPager, 40, 300, 160);
        assertTrue("page 0 is built while the second picture, checked in this visit, is on screen",
                gallery.favoriteButton.isChecked());

        // A fresh gallery reads the stored list again: its page 0, nail1, is checked, and the list
        // still holds two paths.
        main.findViewById(R.id.btn_nailart).performClick();
        ViewPagerActivity again = Ui.follow(main, ViewPagerActivity.class);
        assertTrue("the first picture is still stored", again.favoriteButton.isChecked());
        assertEquals(2, FavoritePaths.load(again).size());
    }

    @Test
    public void saveWritesCroppedPictureAndShareSendsItThroughMediaStore() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), gallery.getString(R.string.app_name));
        // Saving twice must leave two files, so each save writes under a new name.
        gallery.findViewById(R.id.btn_save).performClick();
        Ui.idleUntil(() -> !gallery.progressDialog.isShowing());
        gallery.findViewById(R.id.btn_save).performClick();
        Ui.idleUntil(() -> !gallery.progressDialog.isShowing());

        String[] saved = folder.list();
        assertEquals(2, saved.length);
        // Both files hold page 0's picture, so saved[0] can be checked whatever order folder.list
        // returns.
        Bitmap png = BitmapFactory.decodeStream(new FileInputStream(new File(folder, saved[0])));
        assertPicture(png);
        Intent scan = shadowOf(gallery.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        // The scan broadcast names the saved file, which sits in the app folder and starts with
        // the Image- prefix.
        assertTrue(scan.getData().getPath().startsWith(folder.getPath() + "/Image-"));

        // The first row inserted in a test.
        Uri row = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream shared = new ByteArrayOutputStream();
        shadowOf(gallery.getContentResolver()).registerOutputStream(row, shared);
        gallery.findViewById(R.id.btn_share).performClick();
        Ui.idleUntil(() -> !gallery.progressDialog.isShowing());

        // Share writes a third file in addition to the MediaStore row.
        assertEquals(3, folder.list().length);
        assertEquals("Image:saved in Nail Art Folder in sd card", ShadowToast.getTextOfLatestToast());
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertEquals(row, send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The shared bytes decode to the same cropped 240 x 320 red picture.
        assertPicture(BitmapFactory.decodeByteArray(shared.toByteArray(), 0, shared.size()));
    }

    @Test
    public void saveAndShareKeepThePictureOnScreenWhenTapped() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), gallery.getString(R.string.app_name));
        // Save is tapped on page 0, and the pager turns to page 1 before the work runs. The file
        // still holds page 0's picture.
        Ui.tapThenTurn(gallery.findViewById(R.id.btn_save), gallery.viewPager, 1);
        Ui.idleUntil(() -> !gallery.progressDialog.isShowing());
        assertPicture(BitmapFactory.decodeFile(new File(folder, folder.list()[0]).getPath()));

        // Page 1 must show its magenta picture before Share is tapped. A magenta pixel in the
        // stream then proves that the tapped page was used.
        Ui.idleUntil(() -> Ui.pictureColor(page(1)) == MAGENTA);
        Uri row = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream shared = new ByteArrayOutputStream();
        shadowOf(gallery.getContentResolver()).registerOutputStream(row, shared);
        Ui.tapThenTurn(gallery.findViewById(R.id.btn_share), gallery.viewPager, 0);
        Ui.idleUntil(() -> !gallery.progressDialog.isShowing());
        assertEquals(MAGENTA, BitmapFactory.decodeByteArray(shared.toByteArray(), 0, shared.size()).getPixel(0, 0));
    }

    /** The pager is 320 px square; the 60 x 80 red picture fitted in it is 240 x 320. */
    static void assertPicture(Bitmap png) {
        assertEquals(240, png.getWidth());
        assertEquals(320, png.getHeight());
        // The corner pixels are checked as well as the size, so any transparent margin left around
        // the picture fails here.
        assertEquals(RED, png.getPixel(0, 0));
        assertEquals(RED, png.getPixel(239, 319));
    }

    @Test
    public void noteShowsItsTextInTheFontItsLayoutNames() {
        // The note must use the very typeface object created from the asset, not just an equal
        // one. A MyTextViewStyle built in code, without attributes, keeps the default TextView
        // typeface.
        Typeface font = Typeface.createFromAsset(gallery.getAssets(), "fonts/DejaVuSans.ttf");
        assertSame(font, gallery.noteText.getTypeface());
        assertSame(new TextView(gallery).getTypeface(), new MyTextViewStyle(gallery).getTypeface());
    }
}
