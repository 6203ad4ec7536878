/*
 * Robolectric tests of how a project is created, stored and restored through the editor, covering
 * its points, mask, duration, crop and photo. A stored project is reloaded by handing the editor
 * an activity result that carries its id, and permission answers are delivered the same way.
 * Positions are checked in bitmap pixels by inverting the zoom view's image matrix.
 */
package com.evsaria.picanim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.evsaria.picanim.activites.NDES_EditActivity;
import com.evsaria.picanim.beans.NDES_Point;
import com.evsaria.picanim.beans.NDES_project;
import com.evsaria.picanim.controllers.NDES_ToolsController;
import com.evsaria.picanim.database.NDES_DatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The project, its database and its photo, each seen through the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class NDES_ProjectTest extends NDES_TestSupport {

    /**
     * Sends the editor a result carrying the project id under idProjeto, the route these tests use
     * to load a stored project, then idles so loading finishes.
     */
    private static void reopen(NDES_EditActivity editor, long id) {
        editor.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("idProjeto", id));
        idle();
    }

    /**
     * Answers a permission request as the system's dialog does, through the activity's result.
     */
    private static void answer(ShadowActivity shadow, ShadowActivity.IntentForResult request, int grant) {
        // The names are copied from the request and a single result is given, so this only fits
        // requests for one permission.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant}));
    }

    /**
     * Maps a view position to bitmap pixels through the inverse of the current image matrix.
     */
    private static float[] toBitmap(NDES_EditActivity editor, float x, float y) {
        Matrix inverse = new Matrix();
        editor.tempZoomImageView.getImageMatrix().invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point;
    }

    @Test
    public void aPhotoOpensAsANewStoredProjectAndAnUnreadablePathOpensNothing() throws Exception {
        // A readable photo becomes a stored project, is shown, and enables the tools and the save
        // and preview menu items.
        NDES_EditActivity editor = openEditor(writePhoto("new", 600, 400, 1));
        assertTrue(editor.projectLoaded);
        assertNotNull(NDES_DatabaseHandler.getInstance(editor).findProjectById(editor.project.getId()));
        assertNotNull(editor.tempZoomImageView.getDrawable());
        assertTrue(editor.findViewById(R.id.btMovimento).isEnabled());
        assertTrue(editor.menu.findItem(R.id.action_save).isVisible());
        assertTrue(editor.menu.findItem(R.id.action_preview).isVisible());

        // A path with no file shows the load failure toast and leaves the editor with no project.
        NDES_EditActivity broken = openEditor(new File(editor.getCacheDir(), "missing.jpg"));
        assertEquals(editor.getString(R.string.load_image_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(broken.projectLoaded);
        assertNull(broken.project);
    }

    @Test
    public void drawnPointsComeBackWhereTheyWereDrawnAndDeletedOnesStayDeleted() throws Exception {
        NDES_EditActivity editor = openEditor(writePhoto("points", 1000, 750, 1));
        View image = editor.findViewById(R.id.imageView);
        editor.findViewById(R.id.btMovimento).performClick();
        drag(image, 100, 120, 180, 150, 4);
        drag(image, 60, 250, 70, 260, 1);
        editor.findViewById(R.id.btMovSequence).performClick();
        // A sequence of links across 280 view pixels, sent in 40 steps.
        drag(image, 20, 200, 300, 200, 40);
        editor.findViewById(R.id.btEstabilizar).performClick();
        touch(image, MotionEvent.ACTION_DOWN, 150, 100);
        touch(image, MotionEvent.ACTION_UP, 150, 100);
        editor.findViewById(R.id.btSelect).performClick();
        touch(image, MotionEvent.ACTION_DOWN, 60, 250);
        touch(image, MotionEvent.ACTION_UP, 60, 250);
        // The short arrow starting at (60,250) is tapped in select mode and deleted before
        // reopening.
        editor.findViewById(R.id.btDelete).performClick();
        // Copied before reopening so the comparison uses the points as they were drawn.
        List<NDES_Point> drawn = new ArrayList<>(editor.tempAnimacaoController.delaunay.getPoints());

        reopen(editor, editor.project.getId());

        List<NDES_Point> restored = editor.tempAnimacaoController.delaunay.getPoints();
        // Points come back in the same order, with positions within 0.01 and the same fixed flag.
        assertEquals(drawn.size(), restored.size());
        for (int i = 0; i < drawn.size(); i++) {
            assertEquals(drawn.get(i).getX(), restored.get(i).getX(), 0.01);
            assertEquals(drawn.get(i).getY(), restored.get(i).getY(), 0.01);
            assertEquals(drawn.get(i).getEndX(), restored.get(i).getEndX(), 0.01);
            assertEquals(drawn.get(i).getEndY(), restored.get(i).getEndY(), 0.01);
            assertEquals(drawn.get(i).isFixed(), restored.get(i).isFixed());
        }
        float[] deleted = toBitmap(editor, 60, 250);
        for (NDES_Point point : restored) {
            // No restored point lies within 5 bitmap pixels of where the deleted arrow started.
            assertTrue(point.distanceTo(new NDES_Point(deleted[0], deleted[1], true)) > 5);
        }
    }

    @Test
    public void aPointAndItsArrowDrawWithTheAlphaAskedAndAPointClones() throws Exception {
        // A horizontal arrow from (10.5, 20.5) to (50.5, 20.5).
        NDES_Point arrow = new NDES_Point(10.5f, 20.5f, 50.5f, 20.5f);
        Bitmap points = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        arrow.drawPoint(new Canvas(points), 100, 1f);
        // The point is drawn with alpha 100, within 2, at its start.
        assertEquals(100, Color.alpha(points.getPixel(10, 20)), 2);
        Bitmap arrows = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        arrow.drawArrow(new Canvas(arrows), 100, 1f);
        // The arrow's line has the same alpha at its midpoint (30, 20).
        assertEquals(100, Color.alpha(arrows.getPixel(30, 20)), 2);

        NDES_Point copy = arrow.clone();
        // The clone keeps the arrow's end.
        assertEquals(50.5f, copy.getEndX(), 0);
    }

    @Test
    public void thePaintedMaskIsTheMaskRestoredAndNeverReplacesThePhoto() throws Exception {
        NDES_EditActivity editor = openEditor(writePhoto("mask", 1000, 750, 1));
        assertNull(editor.project.getPreviewBitmap());
        assertNull(NDES_ToolsController.getMaskBitmap());
        Bitmap photo = editor.project.getBitmap();

        editor.findViewById(R.id.btMask).performClick();
        drag(editor.findViewById(R.id.imageView), 100, 150, 200, 150, 10);
        // Copied so any later change to the live mask bitmap cannot alter the expected one.
        Bitmap painted = NDES_ToolsController.getMaskBitmap().copy(Bitmap.Config.ARGB_8888, false);

        reopen(editor, editor.project.getId());

        Bitmap restored = NDES_ToolsController.getMaskBitmap();
        assertEquals(painted.getWidth(), restored.getWidth());
        assertEquals(painted.getHeight(), restored.getHeight());
        // The middle of the painted stroke, in mask pixels, must come back opaque within 3, while
        // the corner at (5,5) stays clear.
        float[] stroke = toBitmap(editor, 150, 150);
        assertEquals(255, Color.alpha(restored.getPixel((int) stroke[0], (int) stroke[1])), 3);
        assertEquals(0, Color.alpha(restored.getPixel(5, 5)));
        // Neither the project nor the animation controller's project may have the mask written
        // into its photo.
        assertTrue(photo.sameAs(editor.project.getBitmap()));
        assertTrue(photo.sameAs(editor.tempAnimacaoController.project.getBitmap()));
    }

    @Test
    public void durationAndCropAreStoredAndRestored() throws Exception {
        NDES_EditActivity editor = openEditor(writePhoto("state", 600, 400, 1));
        NDES_DatabaseHandler db = NDES_DatabaseHandler.getInstance(editor);
        editor.project.setDuration(4000);
        editor.project.setCropRect(new Rect(50, 20, 450, 380));
        // Duration and crop are saved directly through the project, and a new project object with
        // the same id reads them back through restoreState.
        editor.project.save(db);

        NDES_project stored = new NDES_project(editor.project.getId(), "state");
        stored.restoreState(db);
        assertEquals(4000, stored.getDuration());
        assertEquals(new Rect(50, 20, 450, 380), stored.getCropRect());
    }

    @Test
    public void aTapWithNoProjectPicksAPhotoOnceReadingIsAllowedAndAProjectWhosePhotoIsGoneIsDropped() throws Exception {
        NDES_project first = openEditor(writePhoto("first", 600, 400, 1)).project;
        // The second editor opens on a missing photo, so it has no project and its detail image
        // serves as the way to pick one.
        NDES_EditActivity editor = openEditor(new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.jpg"));
        ShadowActivity shadow = shadowOf(editor);

        editor.toolDetailImage.performClick();
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        // The permission request arrives as an activity result with request code 2, and a denial
        // starts no picker.
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, shadow.getLastRequestedPermission().requestedPermissions);
        answer(shadow, request, PackageManager.PERMISSION_DENIED);
        assertNull(shadow.getNextStartedActivityForResult());

        editor.toolDetailImage.performClick();
        answer(shadow, shadow.getNextStartedActivityForResult(), PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        // Once permission is granted, the picker starts with request code 1 for any image type.
        assertEquals(1, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());

        // The last argument 6, unlike 1 elsewhere, is expected to make the photo load turned, so a
        // 400 by 300 file gives a bitmap 300 wide and 400 high.
        final File turned = writePhoto("turned", 400, 300, 6);
        Uri picked = Uri.parse("content://media/external/images/media/9");
        // A new stream is created on every read, so the photo can be opened more than once.
        shadowOf(editor.getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try {
                return (InputStream) new FileInputStream(turned);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        assertTrue(editor.projectLoaded);
        assertEquals(300, editor.project.getBitmap().getWidth());
        assertEquals(400, editor.project.getBitmap().getHeight());
        // Once a project is loaded, the detail image no longer takes clicks.
        assertFalse(editor.toolDetailImage.isClickable());

        // With its photo file deleted, reopening the first project removes its row, while the
        // current project's row stays.
        assertTrue(new File(first.getImagePath()).delete());
        reopen(editor, first.getId());
        assertNull(NDES_DatabaseHandler.getInstance(editor).findProjectById(first.getId()));
        assertNotNull(NDES_DatabaseHandler.getInstance(editor).findProjectById(editor.project.getId()));
    }
}
