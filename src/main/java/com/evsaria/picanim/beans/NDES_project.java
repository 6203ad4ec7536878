/*
 * Ties a photo file to a tb_projeto row holding duration, an optional PNG freeze mask and an
 * optional crop, and to tb_ponto rows for its points. insert creates the row and sets the id, save
 * updates duration, mask and crop, and restoreImage and restoreState reload everything after a
 * parcel, which carries only id and name. Points come from the editor in its 800-pixel space and
 * are scaled by getQuality into photo pixels before they are stored, so the photo must be loaded
 * before any point call.
 */
package com.evsaria.picanim.beans;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.evsaria.picanim.database.NDES_DatabaseHandler;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A photo being animated, with its points, freeze mask, duration and crop. Points, mask and crop
 * are kept in the photo's own pixels; the editor works in NDES_AnimacaoController's 800-pixel
 * space, getQuality() photo pixels to one of its pixels.
 */
public class NDES_project implements Parcelable {

    /**
     * insert writes name, image and duration, and save writes the rest; the crop columns are
     * either all set or all null.
     */
    public static String CREATE_TABLE =
        "CREATE TABLE tb_projeto(id INTEGER PRIMARY KEY,"
                + "nome TEXT NOT NULL,"
                + "imagem TEXT NOT NULL,"
                + "duracao INTEGER NOT NULL,"
                + "mascara BLOB,"
                + "cropLeft INTEGER,"
                + "cropTop INTEGER,"
                + "cropRight INTEGER,"
                + "cropBottom INTEGER)";

    /**
     * 0 until insert stores the row, then that row's id in tb_projeto.
     */
    private long id;
    private String name;
    private Bitmap bitmap;
    /**
     * The file the photo in memory came from; null until the photo is loaded.
     */
    private String imagePath;
    /**
     * The freeze mask at the photo's size; null while there is none.
     */
    private Bitmap previewBitmap;
    /**
     * Length of one animation loop in milliseconds; 10000 until set or restored.
     */
    private int duration = 10000;
    private int maxWidth;
    /**
     * In photo pixels; null means no crop has been chosen.
     */
    private Rect cropRect;
    /**
     * Points in photo pixels, ordered by tb_ponto id after a restore; the editor's own copies keep
     * its smaller coordinates.
     */
    private List<NDES_Point> points = new ArrayList<>();

    public NDES_project(String name, Bitmap bitmap, String imagePath) {
        this.name = name;
        this.bitmap = bitmap;
        this.imagePath = imagePath;
    }

    public NDES_project(long id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Only the id and name travel; the rest comes back with restoreImage and restoreState.
     */
    protected NDES_project(Parcel in) {
        id = in.readLong();
        name = in.readString();
    }

    public void insert(NDES_DatabaseHandler db) {
        ContentValues values = new ContentValues();
        values.put("nome", name);
        values.put("imagem", imagePath);
        values.put("duracao", duration);
        // Mask and crop columns stay null until save runs.
        id = db.getWritableDatabase().insert("tb_projeto", null, values);
    }

    public void save(NDES_DatabaseHandler db) {
        ContentValues values = new ContentValues();
        values.put("duracao", duration);
        // No mask is written as SQL NULL, so restoreState reads it back as no mask.
        if (previewBitmap == null) {
            values.putNull("mascara");
        } else {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless, so the mask comes back pixel for pixel and the quality argument has
            // no effect.
            previewBitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            values.put("mascara", png.toByteArray());
        }
        // Each crop edge is null when there is no crop, so restoreState's null check on cropLeft
        // covers all four.
        values.put("cropLeft", cropRect == null ? null : cropRect.left);
        values.put("cropTop", cropRect == null ? null : cropRect.top);
        values.put("cropRight", cropRect == null ? null : cropRect.right);
        values.put("cropBottom", cropRect == null ? null : cropRect.bottom);
        // Only the row with this id changes; name and image path are left as they are.
        db.getWritableDatabase().update("tb_projeto", values, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Reloads the duration, mask, crop and points saved for this project.
     */
    public void restoreState(NDES_DatabaseHandler db) {
        String[] args = {String.valueOf(id)};
        try (Cursor cursor = db.getReadableDatabase().query("tb_projeto",
                new String[]{"duracao", "mascara", "cropLeft", "cropTop", "cropRight", "cropBottom"},
                "id = ?", args, null, null, null)) {
            // When no row matches, duration, mask and crop keep their current values, while points
            // are still reloaded.
            if (cursor.moveToFirst()) {
                duration = cursor.getInt(0);
                byte[] mask = cursor.getBlob(1);
                // A blob that cannot be decoded gives null, the same as having no mask.
                previewBitmap = mask == null ? null : BitmapFactory.decodeByteArray(mask, 0, mask.length);
                cropRect = cursor.isNull(2) ? null : new Rect(cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5));
            }
        }
        // The list is replaced, not cleared, so a list handed out earlier by getPoints keeps the
        // old points.
        points = new ArrayList<>();
        try (Cursor cursor = db.getReadableDatabase().query("tb_ponto",
                new String[]{"id", "xInit", "yInit", "xFim", "yFim", "estatico"},
                "id_projeto = ?", args, null, null, "id")) {
            while (cursor.moveToNext()) {
                // Fixed rows use the three-argument constructor, so their stored end is ignored
                // and end and base equal the start.
                NDES_Point point = cursor.getInt(5) == 1
                        ? new NDES_Point(cursor.getFloat(1), cursor.getFloat(2), true)
                        : new NDES_Point(cursor.getFloat(1), cursor.getFloat(2), cursor.getFloat(3), cursor.getFloat(4));
                point.setPointId(cursor.getLong(0));
                points.add(point);
            }
        }
    }

    /**
     * Loads the photo from the file stored for this project; false when it can't be read.
     */
    public boolean restoreImage(Context context, NDES_DatabaseHandler db) {
        try (Cursor cursor = db.getReadableDatabase().query("tb_projeto", new String[]{"imagem"}, "id = ?",
                new String[]{String.valueOf(id)}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return false;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // ARGB_8888, no density scaling and mutable, so the bitmap keeps the file's pixel size
            // and can be drawn onto.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inScaled = false;
            options.inMutable = true;
            String path = cursor.getString(0);
            Bitmap restored = BitmapFactory.decodeFile(path, options);
            // An unreadable file leaves the current bitmap and path unchanged.
            if (restored == null) {
                return false;
            }
            bitmap = restored;
            imagePath = path;
            return true;
        }
    }

    /**
     * Removes the project and its points from the database.
     */
    public void removeInvalid(NDES_DatabaseHandler db) {
        String[] args = {String.valueOf(id)};
        // Points go first because tb_ponto rows reference tb_projeto.
        db.getWritableDatabase().delete("tb_ponto", "id_projeto = ?", args);
        db.getWritableDatabase().delete("tb_projeto", "id = ?", args);
    }

    /**
     * Stores a point drawn in the editor's space and gives it its id.
     */
    public void insertPoint(NDES_DatabaseHandler db, NDES_Point point) {
        // For a 1600-pixel photo quality is 2, so an editor point at (100,50) is stored at
        // (200,100).
        NDES_Point stored = point.scale(getQuality());
        ContentValues values = pointValues(stored);
        values.put("id_projeto", id);
        long pointId = db.getWritableDatabase().insert("tb_ponto", null, values);
        // The caller's point and the stored copy both get the new row id, which is how updatePoint
        // and deletePoints find the stored copy later.
        point.setPointId(pointId);
        stored.setPointId(pointId);
        points.add(stored);
    }

    public void updatePoint(NDES_DatabaseHandler db, NDES_Point point) {
        NDES_Point stored = point.scale(getQuality());
        // Matched by the caller's id, so the point passed in must already carry one from
        // insertPoint or a restore.
        db.getWritableDatabase().update("tb_ponto", pointValues(stored), "id = ?",
                new String[]{String.valueOf(point.getPointId())});
        // Every list entry with that id is replaced by the scaled copy.
        for (int i = 0; i < points.size(); i++) {
            if (points.get(i).getPointId() == point.getPointId()) {
                points.set(i, stored);
            }
        }
    }

    public void deletePoints(NDES_DatabaseHandler db, List<NDES_Point> deleted) {
        for (NDES_Point point : deleted) {
            db.getWritableDatabase().delete("tb_ponto", "id = ?", new String[]{String.valueOf(point.getPointId())});
            // Walks backwards so removing an entry does not skip the one after it.
            for (int i = points.size() - 1; i >= 0; i--) {
                if (points.get(i).getPointId() == point.getPointId()) {
                    points.remove(i);
                }
            }
        }
    }

    private static ContentValues pointValues(NDES_Point point) {
        ContentValues values = new ContentValues();
        values.put("xInit", point.getX());
        values.put("yInit", point.getY());
        values.put("xFim", point.getEndX());
        values.put("yFim", point.getEndY());
        values.put("estatico", point.isFixed() ? 1 : 0);
        return values;
    }

    /**
     * Photo pixels per pixel of the editor's 800-pixel space.
     */
    public float getQuality() {
        // The longer side over 800, which needs the photo loaded: a 4000x3000 photo gives 5, and a
        // 400x300 photo gives 0.5.
        return Math.max(bitmap.getWidth(), bitmap.getHeight()) / 800f;
    }

    /**
     * The mask is kept at the photo's size, so it scales as the points do.
     */
    public float getScale() {
        return getQuality();
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getImagePath() {
        return imagePath;
    }

    public Bitmap getPreviewBitmap() {
        return previewBitmap;
    }

    public void setPreviewBitmap(Bitmap previewBitmap) {
        this.previewBitmap = previewBitmap;
    }

    public List<NDES_Point> getPoints() {
        return points;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public Rect getCropRect() {
        return cropRect;
    }

    public void setCropRect(Rect cropRect) {
        this.cropRect = cropRect;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only id and name, in the order the Parcel constructor reads them.
        out.writeLong(id);
        out.writeString(name);
    }

    public static final Creator<NDES_project> CREATOR = new Creator<NDES_project>() {
        @Override
        public NDES_project createFromParcel(Parcel in) {
            return new NDES_project(in);
        }

        @Override
        public NDES_project[] newArray(int size) {
            return new NDES_project[size];
        }
    };
}
