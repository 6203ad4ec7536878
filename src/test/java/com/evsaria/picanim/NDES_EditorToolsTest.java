/*
 * Robolectric tests that drive the editor's tools with touch events on the picture and clicks on
 * the tool buttons, then check the points, mask and zoom that result. Each test opens a new editor
 * on a 600 by 400 photo. Expected bitmap positions come from inverting the zoom view's current
 * image matrix, so the checks hold under whatever fit or zoom is in force. The last two tests
 * cover the leave dialog and the configuration screen.
 */
package com.evsaria.picanim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.evsaria.picanim.activites.NDES_ConfigurationActivity;
import com.evsaria.picanim.activites.NDES_EditActivity;
import com.evsaria.picanim.beans.NDES_Point;
import com.evsaria.picanim.controllers.NDES_ToolsController;
import com.evsaria.picanim.database.NDES_DatabaseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The editor's tools, driven by touches on the picture and clicks on the tool buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class NDES_EditorToolsTest extends NDES_TestSupport {
    private NDES_EditActivity editor;
    /**
     * The picture view that receives every touch these tests send.
     */
    private View image;

    @Before
    public void openPhoto() throws Exception {
        editor = openEditor(writePhoto("tools", 600, 400, 1));
        image = editor.findViewById(R.id.imageView);
    }

    /**
     * Maps a view position to bitmap pixels using the inverse of the current image matrix, so the
     * mapping changes after a pinch.
     */
    private float[] toBitmap(float x, float y) {
        Matrix inverse = new Matrix();
        editor.tempZoomImageView.getImageMatrix().invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point;
    }

    private List<NDES_Point> points() {
        return editor.tempAnimacaoController.delaunay.getPoints();
    }

    /**
     * Allows half a bitmap pixel of error in each axis.
     */
    private void assertAt(float x, float y, float bitmapX, float bitmapY) {
        float[] expected = toBitmap(x, y);
        assertEquals(expected[0], bitmapX, 0.5);
        assertEquals(expected[1], bitmapY, 0.5);
    }

    private void tap(float x, float y) {
        touch(image, MotionEvent.ACTION_DOWN, x, y);
        touch(image, MotionEvent.ACTION_UP, x, y);
        // Idling after the up lets any work the editor posted run before assertions.
        idle();
    }

    /**
     * One drag with the motion tool gives exactly one arrow that is not fixed, starting under the
     * down point and ending under the up point.
     */
    @Test
    public void motionDragDrawsOneArrowFromDownToUp() {
        editor.findViewById(R.id.btMovimento).performClick();
        drag(image, 100, 120, 180, 150, 4);

        assertEquals(1, points().size());
        NDES_Point arrow = points().get(0);
        assertFalse(arrow.isFixed());
        assertAt(100, 120, arrow.getX(), arrow.getY());
        assertAt(180, 150, arrow.getEndX(), arrow.getEndY());
    }

    /**
     * Sliding the bar from a tenth to a fifth of its width moves the sequence width away from 64.
     * While the finger is down, a 50-pixel-high strip is shown in toolDetailImage.
     */
    @Test
    public void sequenceDrawsAChainOneWidthApartAndTheBarChangesTheWidth() {
        editor.findViewById(R.id.btMovSequence).performClick();
        SeekBar widthBar = editor.findViewById(R.id.seekTamanhoPincel);
        touch(widthBar, MotionEvent.ACTION_DOWN, widthBar.getWidth() / 10f, widthBar.getHeight() / 2f);
        touch(widthBar, MotionEvent.ACTION_MOVE, widthBar.getWidth() / 5f, widthBar.getHeight() / 2f);
        int width = editor.tempToolsController.getSequenceWidth();
        assertNotEquals(64, width);
        Bitmap strip = ((BitmapDrawable) editor.toolDetailImage.getDrawable()).getBitmap();
        assertEquals(50, strip.getHeight());
        assertEquals(View.VISIBLE, editor.toolDetailImage.getVisibility());
        touch(widthBar, MotionEvent.ACTION_UP, widthBar.getWidth() / 5f, widthBar.getHeight() / 2f);

        // The 300-pixel horizontal drag is sent in 60 steps, so the tool has many moves from which
        // to place links.
        drag(image, 10, 180, 310, 180, 60);

        List<NDES_Point> chain = points();
        // The width is in view pixels, so dividing by the zoom scale gives bitmap pixels: a width
        // of 40 at scale 2 means links must be at least 20 and under 35 bitmap pixels apart.
        float spacing = width / editor.tempZoomImageView.getZoomScale();
        assertTrue(chain.size() >= 3);
        for (int i = 1; i < chain.size(); i++) {
            float step = chain.get(i).getX() - chain.get(i - 1).getX();
            assertTrue("step " + step + " spacing " + spacing, step >= spacing && step < spacing + 15);
            // Each link's arrow ends where the next link starts.
            assertEquals(chain.get(i).getX(), chain.get(i - 1).getEndX(), 0.01);
        }
    }

    /**
     * The magnifier view is shown only while the finger is down, and the tap leaves one fixed
     * point under it.
     */
    @Test
    public void stabilizerTapAddsAFixedPointWithTheMagnifierWhileDown() {
        editor.findViewById(R.id.btEstabilizar).performClick();
        touch(image, MotionEvent.ACTION_DOWN, 150, 150);
        assertEquals(View.VISIBLE, editor.tempLupaImageView.getVisibility());
        touch(image, MotionEvent.ACTION_UP, 150, 150);
        assertEquals(View.INVISIBLE, editor.tempLupaImageView.getVisibility());

        assertEquals(1, points().size());
        assertTrue(points().get(0).isFixed());
        assertAt(150, 150, points().get(0).getX(), points().get(0).getY());
    }

    @Test
    public void selectDragAndDeleteRemovesThePointsFromPictureAndProject() {
        editor.findViewById(R.id.btMovimento).performClick();
        // Three short arrows with one move each; their starts are at (60,120), (100,140) and
        // (250,250).
        drag(image, 60, 120, 70, 125, 1);
        drag(image, 100, 140, 110, 145, 1);
        drag(image, 250, 250, 260, 255, 1);
        NDES_Point kept = points().get(2);

        editor.findViewById(R.id.btSelect).performClick();
        // The selection drag from (40,100) to (130,170) covers the first two starts but not the
        // third.
        drag(image, 40, 100, 130, 170, 4);
        assertTrue(points().get(0).isSelected() && points().get(1).isSelected());
        assertFalse(kept.isSelected());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.btDelete).getVisibility());

        // Deletion has to reach the triangulation's points, the project in memory and the stored
        // project, which is checked through a fresh database read.
        editor.findViewById(R.id.btDelete).performClick();
        assertEquals(1, points().size());
        assertEquals(kept.getPointId(), points().get(0).getPointId());
        assertEquals(1, editor.project.getPoints().size());
        assertEquals(1, NDES_DatabaseHandler.getInstance(editor).findProjectById(editor.project.getId()).getPoints().size());
    }

    @Test
    public void aTapSelectsOnlyThePointBesideIt() {
        editor.findViewById(R.id.btEstabilizar).performClick();
        // Two fixed points 100 view pixels apart.
        tap(100, 150);
        tap(200, 150);
        NDES_Point far = points().get(1);

        editor.findViewById(R.id.btSelect).performClick();
        // A tap 5 pixels from the first point selects it alone.
        tap(105, 150);
        assertTrue(points().get(0).isSelected());
        assertFalse(far.isSelected());

        editor.findViewById(R.id.btDelete).performClick();
        assertEquals(1, points().size());
        assertEquals(far.getPointId(), points().get(0).getPointId());
    }

    @Test
    public void maskPaintsWithTheBrushSizeAndEraseTakesTheSameSpotAway() {
        editor.findViewById(R.id.btMask).performClick();
        SeekBar sizeBar = editor.findViewById(R.id.seekTamanhoPincel);
        // Dragging the size bar from a tenth to a third of its width moves the brush size away
        // from 20.
        drag(sizeBar, sizeBar.getWidth() / 10f, sizeBar.getHeight() / 2f, sizeBar.getWidth() / 3f, sizeBar.getHeight() / 2f, 3);
        int brush = NDES_ToolsController.getBrushSize();
        assertNotEquals(20, brush);

        tap(160, 180);
        Bitmap mask = NDES_ToolsController.getMaskBitmap();
        assertNotNull(mask);
        float[] centre = toBitmap(160, 180);
        // The brush size is in view pixels; dividing by the zoom scale gives the radius in mask
        // pixels.
        float radius = brush / editor.tempZoomImageView.getZoomScale();
        // The disc is opaque at its centre, still partly painted at 0.8 of the radius and clear at
        // 1.3 of it.
        assertEquals(255, Color.alpha(mask.getPixel((int) centre[0], (int) centre[1])));
        assertTrue(Color.alpha(mask.getPixel((int) (centre[0] + radius * 0.8f), (int) centre[1])) > 0);
        assertEquals(0, Color.alpha(mask.getPixel((int) (centre[0] + radius * 1.3f), (int) centre[1])));
        // Painting the mask also produces a preview bitmap on the project.
        assertNotNull(editor.project.getPreviewBitmap());

        // A second painted spot, used below for a direct call to eraseMask.
        tap(300, 180);
        float[] second = toBitmap(300, 180);

        editor.findViewById(R.id.btApagarMascara).performClick();
        tap(160, 180);
        assertEquals(0, Color.alpha(NDES_ToolsController.getMaskBitmap().getPixel((int) centre[0], (int) centre[1])));
        // A second erase stroke still hands back the part of the mask that it takes away.
        Bitmap taken = editor.tempToolsController.eraseMask(second[0], second[1], editor.tempZoomImageView.getZoomScale());
        assertEquals(255, Color.alpha(taken.getPixel((int) second[0], (int) second[1])));
        assertEquals(0, Color.alpha(NDES_ToolsController.getMaskBitmap().getPixel((int) second[0], (int) second[1])));
    }

    @Test
    public void zoomPinchesAboutItsFocusAndAnArrowStaysUnderTheFinger() {
        float fitScale = editor.tempZoomImageView.getZoomScale();
        // The fit scale must match a 3:2 bitmap 800 by 533 fitted to the view, the shape of the
        // 600 by 400 photo.
        assertEquals(Math.min(image.getWidth() / 800f, image.getHeight() / 533f), fitScale, 0.01);
        editor.findViewById(R.id.btZoom).performClick();
        // The bitmap point under (160,180) before the pinch, which the pinch must keep in place.
        float[] focus = toBitmap(160, 180);

        long down = SystemClock.uptimeMillis();
        // Both fingers stay on y = 180, starting at x 70 and 250, so their midpoint, and the pinch
        // focus, is (160,180).
        pinch(down, MotionEvent.ACTION_DOWN, 1, 70, 250);
        // POINTER_DOWN carries the new pointer's index 1 in the index bits of the action.
        pinch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 70, 250);
        for (int i = 1; i <= 10; i++) {
            // Each step moves the fingers 6 pixels further apart; after 10 steps they span 300
            // pixels instead of 180, a spread ratio of about 1.67.
            pinch(down, MotionEvent.ACTION_MOVE, 2, 70 - 6 * i, 250 + 6 * i);
        }
        // The second finger lifts at the final positions 10 and 310, then the first finger lifts.
        pinch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 10, 310);
        pinch(down, MotionEvent.ACTION_UP, 1, 10, 310);
        idle();

        assertTrue(editor.tempZoomImageView.getZoomScale() > fitScale * 1.3f);
        float[] stillUnderFocus = toBitmap(160, 180);
        assertEquals(focus[0], stillUnderFocus[0], 1);
        assertEquals(focus[1], stillUnderFocus[1], 1);

        // After switching to the motion tool, a drag must leave the image matrix as it was and
        // draw the arrow in zoomed coordinates under the finger.
        editor.findViewById(R.id.btMovimento).performClick();
        Matrix zoomed = new Matrix(editor.tempZoomImageView.getImageMatrix());
        drag(image, 120, 150, 200, 210, 4);
        assertEquals(zoomed, editor.tempZoomImageView.getImageMatrix());
        assertAt(120, 150, points().get(0).getX(), points().get(0).getY());
        assertAt(200, 210, points().get(0).getEndX(), points().get(0).getEndY());
    }

    /**
     * Builds a multi-touch event with pointer ids 0 to pointers-1, all at y 180, and dispatches it
     * straight to the picture so the zoom view's dispatchTouchEvent sees it. Pointers beyond two
     * are not supported by the two-entry xs array.
     */
    private void pinch(long downTime, int action, int pointers, float x0, float x1) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        float[] xs = {x0, x1};
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 180;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, pointers, properties,
                coords, 0, 0, 1, 1, 0, 0, 0, 0);
        image.dispatchTouchEvent(event);
        // The event is recycled once dispatch has returned.
        event.recycle();
    }

    /**
     * The back button opens a dialog whose native_ad_container1 stays empty; exitLayout only
     * dismisses it, while the yes button after a back press finishes the editor.
     */
    @Test
    public void backOpensTheDialogWhoseNoKeepsAndYesClosesTheEditor() {
        editor.findViewById(R.id.iv_back).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(0, ((ViewGroup) dialog.findViewById(R.id.native_ad_container1)).getChildCount());
        dialog.findViewById(R.id.exitLayout).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(editor.isFinishing());

        editor.onBackPressed();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.yes).performClick();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void configurationShowsItsLayoutAndStaysOpenOnATouchOutside() {
        NDES_ConfigurationActivity configuration = Robolectric.setupActivity(NDES_ConfigurationActivity.class);
        assertEquals(1, ((ViewGroup) configuration.findViewById(android.R.id.content)).getChildCount());
        long now = SystemClock.uptimeMillis();
        // A touch at (-100,-100) falls outside the window; the screen must not finish on it.
        configuration.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, -100, -100, 0));
        configuration.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, -100, -100, 0));
        assertFalse(configuration.isFinishing());
    }
}
