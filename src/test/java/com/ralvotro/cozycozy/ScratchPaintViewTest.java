/*
 * Exercises ScratchPaintView directly in a bare activity with native graphics, so real pixels can
 * be read after drawing. setUp lays the card out at 400x200 with a listener that counts its two
 * callbacks. swipe sends one down, move and up stroke across the full width at a given height. The
 * tests check when each callback fires, that an opened card refuses touches, that re-initialising
 * the bitmaps makes it playable again, and that open shows the revealed card without any callback.
 */
package com.ralvotro.cozycozy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ralvotro.cozycozy.view.common.ScratchPaintView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The scratch card's rules on a 400x200 card (10x10 cells of 40x20): a swipe at y=10 clears rows
 * 0-1 (20 %), one at y=70 rows 2-4, which makes 50 % and opens the card.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchPaintViewTest {

    /**
     * The coating colour expected at (200, 190) in the bottom row, which the strokes at y=10 and
     * y=70 never cross.
     */
    private static final int COATING = 0xFFC0C0C0;

    private Activity activity;
    private ScratchPaintView card;
    /**
     * The counts are kept across a reset, which is why the second round expects 2 and then 2
     * again.
     */
    private final int[] calls = new int[2];  // onScratched, onOpen

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A null AttributeSet means the view is built in code, not inflated.
        card = new ScratchPaintView(activity, null);
        card.setOnScratchListener(new ScratchPaintView.OnScratchListener() {
            @Override
            public void onScratched() {
                calls[0]++;
            }

            @Override
            public void onOpen() {
                calls[1]++;
            }
        });
        card.setScratchText(activity, "1等");
        // The exact measure and layout give the card the 400x200 size that the row arithmetic in
        // the class comment depends on.
        card.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        card.layout(0, 0, 400, 200);
    }

    @Test
    public void scratchingFiresEachCallbackOnceThenIgnoresTouches() {
        // Before any stroke, the bottom row shows the coating.
        assertEquals(COATING, pixel(200, 190));
        swipe(10);
        assertArrayEquals(new int[]{1, 0}, calls);
        // At 20 %, only onScratched has fired and the bottom row is still covered.
        assertEquals(COATING, pixel(200, 190));
        swipe(70);
        assertArrayEquals(new int[]{1, 1}, calls);
        // At 50 %, onOpen fires and the card shows white even in the bottom row, which no stroke
        // touched.
        assertEquals(Color.WHITE, pixel(200, 190));

        // Once the card is open, its down event is not taken, and the further strokes fire nothing
        // more.
        assertFalse(swipe(130));
        swipe(190);
        assertArrayEquals(new int[]{1, 1}, calls);
    }

    @Test
    public void resetMakesAScratchedCardPlayableAgain() {
        swipe(10);
        swipe(70);
        // The reset runs in this order: enable, new bitmaps, new text, then draw. After it, the
        // coating is back.
        card.setEnabled(true);
        card.initBitmaps(activity);
        card.setScratchText(activity, "はずれ");
        card.drawCanvas();
        assertEquals(COATING, pixel(200, 190));

        swipe(10);
        // The counters carry over, so each callback fires once more in the new round.
        assertArrayEquals(new int[]{2, 1}, calls);
        swipe(70);
        assertArrayEquals(new int[]{2, 2}, calls);
    }

    @Test
    public void openShowsTheCardRevealedWithoutCallbacks() {
        // open reveals the card at once, and the later strokes bring neither callback.
        card.open(activity, "1等");
        assertEquals(Color.WHITE, pixel(200, 190));
        swipe(10);
        swipe(70);
        assertArrayEquals(new int[]{0, 0}, calls);
    }

    /** One horizontal finger stroke across the card at y; whether the card took it. */
    private boolean swipe(float y) {
        long t = SystemClock.uptimeMillis();
        boolean taken = card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, y, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 399, y, 0));
        return taken;
    }

    private int pixel(int x, int y) {
        Bitmap shown = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        card.draw(new Canvas(shown));
        return shown.getPixel(x, y);
    }
}
