/*
 * Base class for the Robolectric tests: before each test it clears the static instance fields of
 * four singletons by reflection, closing the database one first, and makes AsyncTasks run on the
 * thread that starts them. Static helpers then write a test photo, open the editor on it, drain
 * the main looper, and send single touches or multi-step drags to a view. openEditor and drag both
 * end with idle, so the work those steps posted has run before a test looks at the result.
 */
package com.evsaria.picanim;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import com.evsaria.picanim.activites.NDES_EditActivity;
import com.evsaria.picanim.controllers.NDES_AnimacaoController;
import com.evsaria.picanim.controllers.NDES_HistoryController;
import com.evsaria.picanim.controllers.NDES_ToolsController;
import com.evsaria.picanim.database.NDES_DatabaseHandler;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Random;

/**
 * Gives each test a fresh app: no singleton left from an earlier test, and background tasks run
 * as they are started. Also makes photos and touches.
 */
public abstract class NDES_TestSupport {

    @Before
    public void freshApp() throws Exception {
        for (Class<?> singleton : new Class<?>[]{NDES_DatabaseHandler.class, NDES_ToolsController.class,
                NDES_AnimacaoController.class, NDES_HistoryController.class}) {
            // Each listed class must declare a static field named instance; getDeclaredField
            // throws NoSuchFieldException otherwise and the setup fails.
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            // The database handler is closed before its reference is dropped, so the earlier
            // test's open handle is released rather than left behind.
            if (instance.get(null) instanceof NDES_DatabaseHandler) {
                ((NDES_DatabaseHandler) instance.get(null)).close();
            }
            instance.set(null, null);
        }
        // Runnable::run executes each task inside execute itself; results an AsyncTask posts back
        // to the main looper still wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * A JPEG photo, with the given EXIF orientation: a smooth gradient with 8-pixel blocks of
     * scattered shades in its middle half, so that motion shows there.
     */
    public static File writePhoto(String name, int width, int height, int exifOrientation) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The fixed seed gives every photo the same shade pattern, so runs are repeatable.
        Random random = new Random(1);
        // One extra cell per axis keeps x / 8 and y / 8 in range; for width 800 there are 101
        // columns and x = 799 uses index 99.
        int[][] shades = new int[width / 8 + 1][height / 8 + 1];
        for (int[] column : shades) {
            for (int i = 0; i < column.length; i++) {
                column[i] = random.nextInt(64);
            }
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // A pixel is in the middle half when it is within a quarter of the size from the
                // centre; for 800×600 that is x 201..599 and y 151..449.
                boolean middle = Math.abs(x - width / 2) < width / 4 && Math.abs(y - height / 2) < height / 4;
                int shade = middle ? shades[x / 8][y / 8] : 0;
                // Red and green ramp 0..189 across the image (799 × 190 / 800 = 189), and adding a
                // shade up to 63 keeps them at most 252, inside 0..255.
                bitmap.setPixel(x, y, Color.rgb(shade + x * 190 / width, shade + y * 190 / height, 128));
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The orientation tag is written into the saved JPEG afterwards, since compress takes no
        // EXIF data.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
        exif.saveAttributes();
        return file;
    }

    public static NDES_EditActivity openEditor(File photo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NDES_EditActivity.class);
        intent.putExtra("path", photo.getPath());
        NDES_EditActivity editor = Robolectric.buildActivity(NDES_EditActivity.class, intent).setup().get();
        idle();
        return editor;
    }

    public static void idle() {
        // idle() runs the tasks due at the current looper time and does not advance the clock, so
        // delayed posts need idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void touch(View view, int action, float x, float y) {
        // Down time 0 and meta state 0; only the action and position vary between calls.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Recycled after dispatch, so a view must not keep the event.
        event.recycle();
    }

    /**
     * A one-finger drag in view pixels, in the given number of moves.
     */
    public static void drag(View view, float x0, float y0, float x1, float y1, int moves) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        // Each move steps an equal fraction of the way; a drag from x 0 to 40 in 4 moves goes 10,
        // 20, 30, 40, so the last move already sits where the finger lifts.
        for (int i = 1; i <= moves; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / moves, y0 + (y1 - y0) * i / moves);
        }
        touch(view, MotionEvent.ACTION_UP, x1, y1);
        idle();
    }
}
