/*
 * Robolectric test of the editor's preview loop. It places an arrow, a fixed point and a mask spot
 * at known bitmap positions, plays the preview on the main looper's clock and compares two frames
 * with the photo. It also checks that the speed bar changes and stores the loop duration, and that
 * a second press of the preview item stops the frames.
 */
package com.evsaria.picanim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.evsaria.picanim.activites.NDES_EditActivity;
import com.evsaria.picanim.database.NDES_DatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The preview plays the loop in the editor: the picture moves near the arrows, not under the
 * mask nor at fixed points.
 */
@RunWith(RobolectricTestRunner.class)
public class NDES_PreviewTest extends NDES_TestSupport {

    /**
     * The bitmap the zoom view is showing at the moment, which is the current preview frame while
     * playing.
     */
    private static Bitmap shown(NDES_EditActivity editor) {
        return ((BitmapDrawable) editor.tempZoomImageView.getDrawable()).getBitmap();
    }

    /**
     * Compares red and green only, each within the given tolerance.
     */
    private static void assertColour(int expected, int actual, int tolerance) {
        assertTrue(Math.abs(Color.red(expected) - Color.red(actual)) <= tolerance);
        assertTrue(Math.abs(Color.green(expected) - Color.green(actual)) <= tolerance);
    }

    /**
     * Mean over a 9 by 9 block centred on (x, y) of the summed red and green differences; the
     * block needs 4 pixels of margin on every side.
     */
    private static int difference(Bitmap a, Bitmap b, int x, int y) {
        int sum = 0;
        for (int dy = -4; dy <= 4; dy++) {
            for (int dx = -4; dx <= 4; dx++) {
                int p = a.getPixel(x + dx, y + dy);
                int q = b.getPixel(x + dx, y + dy);
                sum += Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q));
            }
        }
        return sum / 81;
    }

    @Test
    public void previewPlaysNearTheArrowsOnlyStopsAgainAndTheSpeedBarSetsTheStoredDuration() throws Exception {
        NDES_EditActivity editor = openEditor(writePhoto("preview", 800, 600, 1));
        View image = editor.findViewById(R.id.imageView);
        Matrix toView = editor.tempZoomImageView.getImageMatrix();
        // Bitmap positions of the arrow's start and end, the fixed point and the mask spot, mapped
        // in place to view positions for the touches.
        float[] points = {340, 300, 380, 300, 460, 300, 260, 396};
        toView.mapPoints(points);
        editor.findViewById(R.id.btMovimento).performClick();
        drag(image, points[0], points[1], points[2], points[3], 4);
        editor.findViewById(R.id.btEstabilizar).performClick();
        touch(image, MotionEvent.ACTION_DOWN, points[4], points[5]);
        touch(image, MotionEvent.ACTION_UP, points[4], points[5]);
        editor.findViewById(R.id.btMask).performClick();
        touch(image, MotionEvent.ACTION_DOWN, points[6], points[7]);
        touch(image, MotionEvent.ACTION_UP, points[6], points[7]);
        Bitmap photo = editor.project.getBitmap();

        shadowOf(editor).clickMenuItem(R.id.action_preview);
        // Starting the preview shows the sub toolbar.
        assertTrue(editor.tempToolsController.isSubToolbarShown());
        // The looper clock is advanced by hand, so frames are taken at a known 200 and 2700
        // milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Bitmap early = shown(editor);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Bitmap later = shown(editor);

        // Near the arrow's start the two frames must differ by more than 10 on average.
        assertTrue(difference(early, later, 340, 300) > 10);
        for (Bitmap frame : new Bitmap[]{early, later}) {
            // The fixed point may drift by 8 per colour channel, while the masked spot must match
            // the photo within 1.
            assertColour(photo.getPixel(460, 300), frame.getPixel(460, 300), 8);
            assertColour(photo.getPixel(260, 396), frame.getPixel(260, 396), 1);
        }

        SeekBar speedBar = editor.findViewById(R.id.seekTempoVelocidade);
        // Dragging the speed bar from a tenth to half its width moves the duration away from
        // 10000, and the new value must already be in the database.
        drag(speedBar, speedBar.getWidth() / 10f, speedBar.getHeight() / 2f, speedBar.getWidth() / 2f, speedBar.getHeight() / 2f, 3);
        int duration = editor.tempAnimacaoController.duration;
        assertNotEquals(10000, duration);
        assertEquals(duration, NDES_DatabaseHandler.getInstance(editor).findProjectById(editor.project.getId()).getDuration());

        shadowOf(editor).clickMenuItem(R.id.action_preview);
        assertFalse(editor.tempToolsController.isSubToolbarShown());
        Bitmap stopped = shown(editor);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After the stop, the same bitmap object is still shown half a second later, so no new
        // frame has been set.
        assertSame(stopped, shown(editor));
    }
}
