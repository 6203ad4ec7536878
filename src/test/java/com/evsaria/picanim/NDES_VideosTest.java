/*
 * Covers the My videos grid and the video player. The grid test first opens the list with nothing
 * in the videos folder, then writes four files with set modification times, one of them empty, and
 * opens the list again to check three items newest first, the empty file deleted from disk, and a
 * tap on the first thumbnail starting the player with that path. The player test checks that the
 * VideoView is given the file and started, and in both tests the back control finishes the
 * activity.
 */
package com.evsaria.picanim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.evsaria.picanim.activites.NDES_VdoListActivity;
import com.evsaria.picanim.activites.NDES_VideoViewActivity;
import com.evsaria.picanim.adapters.NDES_VdoListAdapter;
import com.evsaria.picanim.controllers.NDES_Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * My videos and the player.
 */
@RunWith(RobolectricTestRunner.class)
public class NDES_VideosTest extends NDES_TestSupport {

    /**
     * Writes a file of the given size into the videos folder and back-dates it; 120 minutes ago is
     * 120 × 60000 = 7,200,000 ms before now.
     */
    private static File video(String name, int bytes, long minutesAgo) throws IOException {
        File folder = NDES_Utils.getStorageFolder(RuntimeEnvironment.getApplication().getString(R.string.videos_folder));
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content is all zero bytes, not a real video; only length and time matter to
            // these tests.
            out.write(new byte[bytes]);
        }
        file.setLastModified(System.currentTimeMillis() - minutesAgo * 60000);
        return file;
    }

    @Test
    public void myVideosListsNewestFirstDropsEmptyFilesAndOpensTheTappedOne() throws Exception {
        // Opened before any file exists, so the empty text shows and the grid is hidden.
        NDES_VdoListActivity empty = Robolectric.setupActivity(NDES_VdoListActivity.class);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_empty).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.rvVdo).getVisibility());

        File oldest = video("oldest.mp4", 10, 120);
        File newest = video("newest.mp4", 10, 5);
        File middle = video("middle.mp4", 10, 60);
        // Zero bytes but the newest of all, so it would come first if it were listed.
        File broken = video("broken.mp4", 0, 1);

        // Glide decodes thumbnails on threads of its own, where the test host's native graphics
        // can't run, so its requests are held before the grid binds them.
        ActivityController<NDES_VdoListActivity> controller = Robolectric.buildActivity(NDES_VdoListActivity.class).create().start().postCreate(null).resume();
        // Glide.with is called and the looper drained first, so the request manager exists and its
        // posted setup has run before pauseRequests is called on it.
        Glide.with(controller.get());
        idle();
        Glide.with(controller.get()).pauseRequests();
        // visible() attaches the window, which lays out the grid and binds its items, after the
        // pause above.
        NDES_VdoListActivity list = controller.visible().get();
        idle();
        RecyclerView grid = list.findViewById(R.id.rvVdo);
        NDES_VdoListAdapter adapter = (NDES_VdoListAdapter) grid.getAdapter();
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.tv_empty).getVisibility());
        // Three of the four files: the empty one is left out.
        assertEquals(3, adapter.getItemCount());
        assertEquals(newest.getPath(), adapter.videos.get(0).path);
        assertEquals(middle.getPath(), adapter.videos.get(1).path);
        assertEquals(oldest.getPath(), adapter.videos.get(2).path);
        // The empty file is removed from disk, not only left out of the list.
        assertFalse(broken.exists());

        // Child 0 is the newest video after sorting.
        grid.getChildAt(0).findViewById(R.id.ivVdo).performClick();
        Intent player = shadowOf(list).getNextStartedActivity();
        assertEquals(NDES_VideoViewActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(newest.getPath(), player.getStringExtra("vdoUri"));

        list.findViewById(R.id.iv_back).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void thePlayerPlaysTheFileAndItsBackControlClosesIt() throws Exception {
        File file = video("played.mp4", 10, 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NDES_VideoViewActivity.class);
        intent.putExtra("vdoUri", file.getPath());
        NDES_VideoViewActivity player = Robolectric.buildActivity(NDES_VideoViewActivity.class, intent).setup().get();

        VideoView videoView = player.findViewById(R.id.videoView);
        // The shadow records the path given to the VideoView, and START means start() was called
        // on it.
        assertEquals(file.getPath(), ((ShadowVideoView) shadowOf(videoView)).getVideoPath());
        assertEquals(ShadowVideoView.START, ((ShadowVideoView) shadowOf(videoView)).getCurrentVideoState());

        player.findViewById(R.id.iv_back).performClick();
        assertTrue(player.isFinishing());
    }
}
