/*
 * Starts the launcher activity under Robolectric with a fixed screen configuration, draws its
 * decor view into a bitmap and writes that bitmap as a PNG under target.
 */
package com.evsaria.picanim;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.evsaria.picanim.activites.NDES_MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command: launches the launcher under Robolectric and writes its screen to
 * target/launcher.png. Left out of the default test run by its name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NDES_LauncherScreenshot {

    @Test
    public void start() throws Exception {
        NDES_MainActivity launcher = Robolectric.setupActivity(NDES_MainActivity.class);
        View screen = launcher.getWindow().getDecorView();
        // The decor view has been laid out by setupActivity, so its width and height are set.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory of the test run.
        File png = new File("target/launcher.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Launcher screen written to " + png.getAbsolutePath());
    }
}
