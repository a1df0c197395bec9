/*
 * Checks that HourView draws its hour in red at the centre of its bounds. The view is measured and
 * laid out at 400 by 400 pixels and drawn into a bitmap. The test finds the box around its red
 * pixels before initialize, after initialize with 7 and after setHour(10).
 */
package com.sleepbot.datetimepicker.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HourViewTest {

    private static final int SIZE = 400;

    /** Draws the view and returns the bounds of its red pixels. */
    private static Rect drawnRed(HourView view) {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The box starts inverted, left and top at SIZE and right and bottom at 0, so it stays
        // empty when no pixel is red.
        Rect bounds = new Rect(SIZE, SIZE, 0, 0);
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                int pixel = bitmap.getPixel(x, y);
                // Red means mostly opaque, red above 150 and green below 100.
                if (Color.alpha(pixel) > 128 && Color.red(pixel) > 150 && Color.green(pixel) < 100) {
                    bounds.union(x, y);
                }
            }
        }
        return bounds;
    }

    @Test
    public void drawsItsHourInRedCentred() {
        Context context = RuntimeEnvironment.getApplication();
        HourView view = new HourView(context);
        view.measure(View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, SIZE, SIZE);
        // Before initialize the view draws nothing red.
        assertTrue(drawnRed(view).isEmpty());

        view.initialize(context, 7);
        Rect seven = drawnRed(view);
        // The 7 must be a real glyph, over 10 pixels wide and 30 tall, centred within 8 pixels of
        // 200 on both axes.
        assertTrue(seven.width() > 10 && seven.height() > 30);
        assertEquals(SIZE / 2, seven.centerX(), 8);
        assertEquals(SIZE / 2, seven.centerY(), 8);

        view.setHour(10);
        Rect ten = drawnRed(view);
        // The two digits of 10 make the red box more than half again as wide as the 7's, and it
        // stays centred across.
        assertTrue(ten.width() > seven.width() * 1.5);
        assertEquals(SIZE / 2, ten.centerX(), 8);
    }
}
