/*
 * Drives the save path end to end: a motion arrow is drawn on a generated 800×600 photo, the
 * project gets a two-second duration and is stored, and the save screen crops it square and writes
 * a video that JCodec then decodes here. The checks cover the stored crop rectangle, the player
 * intent and its file, the frame count and size, pixels near the arrow changing while far ones
 * keep the photo's colours, and the editor's preview showing the crop too. Every step shares the
 * project and database singleton that NDES_TestSupport clears before each test.
 */
package com.evsaria.picanim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;

import com.evsaria.picanim.activites.NDES_EditActivity;
import com.evsaria.picanim.activites.NDES_SaveActivity;
import com.evsaria.picanim.activites.NDES_VideoViewActivity;
import com.evsaria.picanim.database.NDES_DatabaseHandler;
import com.evsaria.picanim.views.NDES_CropImageView;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The editor's save: crop, then one loop of the animation as an MP4 in the videos folder.
 */
@RunWith(RobolectricTestRunner.class)
public class NDES_SaveActivityTest extends NDES_TestSupport {

    /**
     * Red and green of a decoded RGB picture, whose bytes hold each value less 128.
     */
    private static int[] rg(Picture rgb, int x, int y) {
        // Plane 0 holds interleaved R, G, B bytes, so pixel (x, y) starts at 3 × (y × width + x);
        // for (2, 1) in a 600-wide frame that is 3 × 602 = 1806. Adding 128 turns the signed range
        // -128..127 back into 0..255.
        byte[] data = rgb.getPlaneData(0);
        int i = 3 * (y * rgb.getWidth() + x);
        return new int[]{data[i] + 128, data[i + 1] + 128};
    }

    @Test
    public void saveWritesASquareLoopThatMovesNearTheArrowOnly() throws Exception {
        NDES_EditActivity editor = openEditor(writePhoto("save", 800, 600, 1));
        // The arrow runs from photo pixel (380, 300) to (420, 300), inside the shaded middle of
        // the test photo, and mapPoints rewrites it in place into the view pixels that drag
        // expects.
        float[] arrow = {380, 300, 420, 300};
        editor.tempZoomImageView.getImageMatrix().mapPoints(arrow);
        editor.findViewById(R.id.btMovimento).performClick();
        drag(editor.findViewById(R.id.imageView), arrow[0], arrow[1], arrow[2], arrow[3], 4);
        // With 2000 ms set here, the 60 frames asserted below come to 30 per second.
        editor.project.setDuration(2000);
        // Stored now so the crop check below can find the row by editor.project.getId().
        editor.project.save(NDES_DatabaseHandler.getInstance(editor));
        // Kept to compare the far pixels of each video frame against the photo.
        Bitmap photo = editor.project.getBitmap();

        shadowOf(editor).clickMenuItem(R.id.action_save);
        Intent saveIntent = shadowOf(editor).getNextStartedActivity();
        NDES_SaveActivity save = Robolectric.buildActivity(NDES_SaveActivity.class, saveIntent).setup().get();
        // A crop view with no photo yet takes no touch.
        touch(new NDES_CropImageView(save), MotionEvent.ACTION_DOWN, 10, 10);
        save.findViewById(R.id.btQuadrado).performClick();
        save.findViewById(R.id.btSalvar).performClick();
        // Runs what the save posted to the main looper; background tasks already ran inline
        // because of the executor set in NDES_TestSupport.
        idle();

        // A square crop of the 800×600 photo takes the 600-pixel side and centres it: (800 − 600)
        // / 2 = 100, so it spans x 100..700.
        assertEquals(new Rect(100, 0, 700, 600), NDES_DatabaseHandler.getInstance(save).findProjectById(editor.project.getId()).getCropRect());
        Intent player = shadowOf(save).getNextStartedActivity();
        assertEquals(NDES_VideoViewActivity.class.getName(), player.getComponent().getClassName());
        // The extra carries a plain file path, which is read straight into a File.
        File video = new File(player.getStringExtra("vdoUri"));
        assertTrue(video.getName().endsWith(".mp4"));

        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(video));
        List<Picture> frames = new ArrayList<>();
        Picture frame;
        while ((frame = grab.getNativeFrame()) != null) {
            Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
            ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
            frames.add(rgb);
            // Decoded frames may be padded to whole macroblocks (600 rounds up to 608 for 16-pixel
            // blocks), so the cropped size is the one checked.
            assertEquals(600, frame.getCroppedWidth());
            assertEquals(600, frame.getCroppedHeight());
        }
        assertEquals(60, frames.size());

        int moved = 0;
        for (Picture rgb : frames) {
            // Crop pixel (280, 300) is photo pixel (380, 300), the arrow's start, so its red
            // should swing across the loop; the largest change from the first frame is kept.
            moved = Math.max(moved, Math.abs(rg(rgb, 280, 300)[0] - rg(frames.get(0), 280, 300)[0]));
            // Each point plus the crop's 100-pixel x offset lands outside the photo's shaded
            // middle (x 201..599, y 151..449), e.g. (560, 40) becomes (660, 40), so it should keep
            // the photo's colour in every frame.
            for (int[] far : new int[][]{{20, 20}, {560, 40}, {30, 560}}) {
                int[] expected = {Color.red(photo.getPixel(far[0] + 100, far[1])), Color.green(photo.getPixel(far[0] + 100, far[1]))};
                // The 16-level tolerance absorbs JPEG and video compression loss.
                assertEquals(expected[0], rg(rgb, far[0], far[1])[0], 16);
                assertEquals(expected[1], rg(rgb, far[0], far[1])[1], 16);
            }
        }
        assertTrue(moved > 20);

        shadowOf(editor).clickMenuItem(R.id.action_preview);
        // The preview needs looper time to pass, not just queued work, so the clock is advanced
        // 300 ms instead of idle().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Bitmap previewFrame = ((BitmapDrawable) editor.tempZoomImageView.getDrawable()).getBitmap();
        // A 600×600 preview frame shows the preview uses the saved crop rather than the full
        // photo.
        assertEquals(600, previewFrame.getWidth());
        assertEquals(600, previewFrame.getHeight());
    }
}
