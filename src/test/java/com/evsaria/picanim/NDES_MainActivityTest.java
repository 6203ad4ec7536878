/*
 * Robolectric test of the launcher's two buttons: one starts the video list and the other asks for
 * a photo, and the photo returned from the picker is opened in the editor. The picker's result is
 * faked by registering a file's bytes under a content URI and delivering that URI as the activity
 * result.
 */
package com.evsaria.picanim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.evsaria.picanim.activites.NDES_EditActivity;
import com.evsaria.picanim.activites.NDES_MainActivity;
import com.evsaria.picanim.activites.NDES_VdoListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class NDES_MainActivityTest extends NDES_TestSupport {

    @Test
    public void launcherOpensMyVideosAndAPickedPhotoInTheEditor() throws Exception {
        NDES_MainActivity main = Robolectric.setupActivity(NDES_MainActivity.class);
        ShadowActivity shadowMain = shadowOf(main);

        main.findViewById(R.id.btMyVideos).performClick();
        // The video list is started as a plain activity, not for a result.
        assertEquals(NDES_VdoListActivity.class.getName(), shadowMain.getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.btPickPhoto).performClick();
        ShadowActivity.IntentForResult picker = shadowMain.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());

        File photo = writePhoto("picked", 400, 300, 1);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The content resolver serves the photo's bytes for this URI; one stream is registered, so
        // it can be read only once.
        shadowOf(main.getContentResolver()).registerInputStream(picked, new FileInputStream(photo));
        // Delivering the result makes the launcher start the editor with the photo's path in the
        // path extra.
        shadowMain.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));

        Intent editorIntent = shadowMain.getNextStartedActivity();
        NDES_EditActivity editor = openEditor(new File(editorIntent.getStringExtra("path")));
        assertTrue(editor.projectLoaded);
        assertNotNull(editor.project);
        // The loaded bitmap keeps the picked photo's width of 400.
        assertEquals(400, editor.project.getBitmap().getWidth());
    }
}
