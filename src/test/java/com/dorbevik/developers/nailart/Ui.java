/*
 * Test helpers that drive activities and views as a user and the system would. follow starts the
 * activity another one asked for, and idleUntil runs the paused main looper while background
 * threads finish. touch and drag build MotionEvents on a shared clock, drawFrames draws the root
 * view so a pager settles, and tapThenTurn holds back an AsyncTask's background work until the
 * pager has moved. The touch clock lives in static fields, so event times keep rising across tests
 * in one process.
 */
package com.dorbevik.developers.nailart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Drives the app as a user would: starts, taps, swipes and pinches, and waits for pictures. */
final class Ui {
    private Ui() {
    }

    /** Starts what the activity started last, as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The intent's toString is the failure message, so a wrong activity shows what was started
        // instead.
        assertTrue(String.valueOf(intent), intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper, with the time moving on, until done holds (the loader and tasks run on their own threads). */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Runs at most 250 rounds of 100 ms looper time plus a 20 ms real sleep each, at least 5 s
        // of wall time, before the final assert fails.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
        // Lets the fade-in end before anything is drawn from the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The colour at the centre of the picture that an ImageView shows (grey while loading). */
    static int pictureColor(android.widget.ImageView view) {
        // Any other drawable, or none, counts as not loaded yet.
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static long downTime;
    private static long eventTime;

    /** Dispatches one touch event, 16 ms after the last, with a pointer at each (x, y) pair. */
    static void touch(View view, int action, float... xy) {
        // The first event takes the real uptime and each later one comes 16 ms after it, so
        // gesture detectors see steadily rising times.
        eventTime = eventTime == 0 ? SystemClock.uptimeMillis() : eventTime + 16;
        if (action == MotionEvent.ACTION_DOWN) {
            // Every event of a gesture carries the time of its ACTION_DOWN as its down time.
            downTime = eventTime;
        }
        // Pointer ids follow the order of the pairs in xy, so id 0 is always the first pair.
        int pointers = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** The second finger going down or up. */
    static int second(int action) {
        // Puts pointer index 1 into the action's index bits; for example, ACTION_POINTER_DOWN (5)
        // becomes 5 | 1 << 8 = 261.
        return action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    /** One finger from (fromX, y) to (toX, y) in steps of 20 px, then the screen's frames. */
    static void drag(View view, float fromX, float toX, float y) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, y);
        // step is +20 or -20, toward toX. Moves stop while less than 20 px remain, and the up
        // event lands on toX. For example, 300 to 40 moves through 280, 260 … 60 and lifts at 40.
        // Equal ends give a step of 0 and no moves.
        float step = Math.signum(toX - fromX) * 20;
        for (float x = fromX + step; Math.abs(toX - x) >= 20 - 0.01f; x += step) {
            touch(view, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(view, MotionEvent.ACTION_UP, toX, y);
        drawFrames(view);
    }

    /** A second of screen frames: the pager settles on its page while it is drawn. */
    static void drawFrames(View view) {
        View root = view.getRootView();
        // A throwaway bitmap the size of the root view, there only so that draw runs.
        Canvas screen = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms each make about one second of animation time.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(screen);
        }
    }

    /** Taps a pager's Save or Share; the pager turns to page before the task's background work runs. */
    static void tapThenTurn(View button, ViewPager pager, int page) {
        // AsyncTask background work queues on this paused executor instead of running at once.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        button.performClick();
        // Turning without a smooth scroll, then drawing, puts the other page on screen before the
        // queued background work runs.
        pager.setCurrentItem(page, false);
        drawFrames(pager);
        background.runAll();
        ShadowPausedAsyncTask.overrideExecutor(null);
    }
}
