/*
 * Static helpers used around the app: find or make a named external-storage folder, tint a
 * drawable, pick a decode sample size, read EXIF rotation and write a project's PNG copy. They
 * also split an image into its moving and still parts by drawing the freeze mask over it with a
 * Porter-Duff mode.
 */
package com.evsaria.picanim.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Small helpers for files, drawables and the split of an image by the freeze mask.
 */
public class NDES_Utils {

    /**
     * A folder of that name in external storage, made when absent.
     */
    public static File getStorageFolder(String name) {
        // The folder sits at the root of external storage and is created along with any missing
        // parents.
        File folder = new File(Environment.getExternalStorageDirectory(), name);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    public static Drawable tintDrawable(Context context, int drawableId, int color) {
        // mutate comes before wrapping so the tint does not change other drawables loaded from the
        // same resource.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableId).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    public static int getColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    /**
     * The smallest power of two that brings both sides within the requested size. For a
     * 4000x3000 photo and 1024x1024 it is 4, which decodes at 1000x750.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Integer division: 4000/2 is 2000, then 4000/4 is 1000 and 3000/4 is 750, which both fit
        // 1024, so the loop stops at 4.
        while (options.outWidth / inSampleSize > reqWidth || options.outHeight / inSampleSize > reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * The photo's EXIF orientation in degrees; 0 when it has none or can't be read.
     */
    public static int getRotation(Uri photoUri, Context context) {
        try (InputStream in = context.getContentResolver().openInputStream(photoUri)) {
            // A missing tag gives ORIENTATION_NORMAL and so 0; flipped and transposed orientations
            // also fall through to 0.
            switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // A stream that fails to read gives 0 as well.
            return 0;
        }
    }

    /**
     * Stores the project's copy of the photo in the app's files, as a PNG named after the
     * project, and returns its path.
     */
    public static String createPreview(Context context, Bitmap bitmap, String name) throws IOException {
        // Named after the project, so two projects of the same name share one file and the later
        // write replaces it.
        File file = new File(context.getFilesDir(), name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG keeps the pixels losslessly; the quality argument has no effect for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * The part of the image that moves: everything but the mask. With no mask it is the whole
     * image.
     */
    public static Bitmap extractAnimatedRegion(Bitmap image, Bitmap mask, Bitmap.Config config) {
        // DST_OUT keeps image pixels where the mask is transparent and fades them by the mask's
        // alpha elsewhere.
        return splitByMask(image, mask, config, PorterDuff.Mode.DST_OUT);
    }

    /**
     * The part of the image that stays still: only what the mask covers. With no mask it is
     * empty.
     */
    public static Bitmap extractStaticRegion(Bitmap image, Bitmap mask, Bitmap.Config config) {
        if (mask == null) {
            return Bitmap.createBitmap(image.getWidth(), image.getHeight(), config);
        }
        // DST_IN keeps image pixels only where the mask has alpha, scaled by it.
        return splitByMask(image, mask, config, PorterDuff.Mode.DST_IN);
    }

    private static Bitmap splitByMask(Bitmap image, Bitmap mask, Bitmap.Config config, PorterDuff.Mode mode) {
        // The image is drawn first at full size in the requested config, so the mask drawn next
        // cuts into it.
        Bitmap result = Bitmap.createBitmap(image.getWidth(), image.getHeight(), config);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(image, 0, 0, null);
        if (mask != null) {
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setXfermode(new PorterDuffXfermode(mode));
            // The mask is stretched to the image's size, so a mask at another resolution still
            // lines up, and filtering smooths its edges.
            canvas.drawBitmap(mask, null, new Rect(0, 0, image.getWidth(), image.getHeight()), paint);
        }
        return result;
    }
}
