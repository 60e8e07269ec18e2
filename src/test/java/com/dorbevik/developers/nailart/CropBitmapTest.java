/*
 * Checks that the cropBitmap methods of both pagers cut a bitmap down to the box of its drawn
 * pixels. drawn() paints an inclusive red rectangle on a transparent ARGB_8888 bitmap. assertCrops
 * applies one crop function to such bitmaps and checks the resulting sizes.
 */
package com.dorbevik.developers.nailart;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.function.UnaryOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Save and share keep only the drawn part of the pager: both pagers crop the same way. */
@RunWith(RobolectricTestRunner.class)
public class CropBitmapTest {

    private static Bitmap drawn(int width, int height, int left, int top, int right, int bottom) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = left; x <= right; x++) {
            for (int y = top; y <= bottom; y++) {
                bitmap.setPixel(x, y, Color.RED);
            }
        }
        return bitmap;
    }

    private static void assertCrops(UnaryOperator<Bitmap> crop) {
        // Columns 3..8 and rows 2..6 inclusive make a box 6 wide and 5 high, so an off-by-one at
        // either end changes the size.
        Bitmap inner = crop.apply(drawn(12, 10, 3, 2, 8, 6));
        assertEquals(6, inner.getWidth());
        assertEquals(5, inner.getHeight());
        // Content that starts at the first column and row keeps them.
        Bitmap edge = crop.apply(drawn(12, 10, 0, 0, 4, 9));
        // Columns 0..4 and rows 0..9 give 5 x 10, the full height of the bitmap.
        assertEquals(5, edge.getWidth());
        assertEquals(10, edge.getHeight());
        // Cropping an already cropped bitmap must change nothing, because its drawn box touches
        // every edge.
        Bitmap again = crop.apply(edge);
        assertEquals(5, again.getWidth());
        assertEquals(10, again.getHeight());
    }

    @Test
    public void cropKeepsExactlyTheDrawnBounds() {
        assertCrops(ViewPagerActivity::cropBitmap);
        assertCrops(FavoriteViewPagerActivity::cropBitmap);
    }
}
