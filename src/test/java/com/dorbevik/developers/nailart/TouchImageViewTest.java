/*
 * Checks TouchImageView's matrix directly, on a 200 x 100 view holding a 100 x 100 bitmap. It
 * covers fitting and centring on each new bitmap or size, pinch zoom clamped between the fitted
 * size and four times it, and drags that never open a gap. matrix() reads the scale and both
 * translations from the image matrix, and touch() sends synthetic events straight to the view.
 */
package com.dorbevik.developers.nailart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.obtevo.TouchImageView;

@RunWith(RobolectricTestRunner.class)
public class TouchImageViewTest {
    private TouchImageView view;

    @Before
    public void layOut() {
        view = new TouchImageView(RuntimeEnvironment.getApplication());
        view.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 100);
    }

    private float[] matrix() {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return new float[] {values[Matrix.MSCALE_X], values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]};
    }

    private void touch(int action, float... xy) {
        Ui.touch(view, action, xy);
    }

    @Test
    public void picturesAreFittedAndCentredOnEveryChangeOfPictureOrSize() {
        // The fit is min(200 / 100, 100 / 100) = 1, so the 100 px square sits centred with 50 px
        // free on each side.
        assertArrayEquals(new float[] {1, 50, 0}, matrix(), 0.01f);
        view.setImageBitmap(Bitmap.createBitmap(100, 25, Bitmap.Config.ARGB_8888));
        // A 100 x 25 bitmap scales by min(2, 4) = 2 to 200 x 50 and is centred vertically 25 px
        // down.
        assertArrayEquals(new float[] {2, 0, 25}, matrix(), 0.01f);
        view.layout(0, 0, 400, 100);
        // Widening the view to 400 x 100 refits it: min(4, 4) = 4 fills the view exactly, leaving
        // nothing to pan.
        assertArrayEquals(new float[] {4, 0, 0}, matrix(), 0.01f);
        assertFalse(view.canPanHorizontally(-1));
        assertFalse(view.canPanHorizontally(1));
    }

    @Test
    public void pinchZoomsWithinBoundsAndDragPansWithoutGaps() {
        // Fingers 120 px apart spread to 920 px: the zoom stops at four times the fitted size.
        touch(MotionEvent.ACTION_DOWN, 40, 50);
        touch(Ui.second(MotionEvent.ACTION_POINTER_DOWN), 40, 50, 160, 50);
        for (int spread = 10; spread <= 400; spread += 10) {
            touch(MotionEvent.ACTION_MOVE, 40 - spread, 50, 160 + spread, 50);
        }
        touch(Ui.second(MotionEvent.ACTION_POINTER_UP), -360, 50, 560, 50);
        touch(MotionEvent.ACTION_UP, -360, 50);
        // The spread of 920 / 120 would be about 7.7 times, but zoom stops at 4. That makes a 400
        // x 400 picture in the 200 x 100 view, hidden on both sides.
        assertEquals(4, matrix()[0], 0.01f);
        assertTrue(view.canPanHorizontally(-1));
        assertTrue(view.canPanHorizontally(1));

        // Dragged far down and right, the picture's top left corner stops at the view's.
        touch(MotionEvent.ACTION_DOWN, 10, 50);
        // A drag of 490 by 550 would pull the picture's top left corner into the view. keepInView
        // sets that corner back at (0, 0), leaving only the right side hidden.
        touch(MotionEvent.ACTION_MOVE, 500, 600);
        touch(MotionEvent.ACTION_UP, 500, 600);
        assertEquals(0, matrix()[1], 0.01f);
        assertEquals(0, matrix()[2], 0.01f);
        assertFalse(view.canPanHorizontally(-1));
        assertTrue(view.canPanHorizontally(1));

        // A pinch back in stops at the fitted size, centred again.
        touch(MotionEvent.ACTION_DOWN, -300, 50);
        touch(Ui.second(MotionEvent.ACTION_POINTER_DOWN), -300, 50, 500, 50);
        for (int spread = 10; spread <= 310; spread += 10) {
            touch(MotionEvent.ACTION_MOVE, -300 + spread, 50, 500 - spread, 50);
        }
        // Closing the fingers from 800 px to 180 px apart is a factor of 0.225, which would take
        // zoom 4 down to 0.9. Zoom stops at 1, where the fitted picture is centred again.
        assertArrayEquals(new float[] {1, 50, 0}, matrix(), 0.01f);
    }
}
