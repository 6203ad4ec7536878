/*
 * Opens the app's SQLite database as one shared instance and reads projects back from it.
 * getInstance builds the helper once, and onCreate creates the project table and then the point
 * table the first time the file is opened. findProjectById reads a row's name and then has the
 * project restore the rest of its saved state through this same handler; findLastProject finds the
 * highest id and hands it to findProjectById.
 */
package com.evsaria.picanim.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evsaria.picanim.beans.NDES_Point;
import com.evsaria.picanim.beans.NDES_project;

/**
 * The app's database: one tb_projeto row per project and one tb_ponto row per point.
 */
public class NDES_DatabaseHandler extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "picanim.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Set once, under the class lock in getInstance, and never cleared.
     */
    private static NDES_DatabaseHandler instance;

    private NDES_DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized NDES_DatabaseHandler getInstance(Context context) {
        if (instance == null) {
            // The application context is kept instead of the caller's, so the shared instance
            // never holds on to an activity.
            instance = new NDES_DatabaseHandler(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(NDES_project.CREATE_TABLE);
        db.execSQL(NDES_Point.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The project with its saved state; its photo is loaded by restoreImage. Null when there is
     * none.
     */
    public NDES_project findProjectById(long id) {
        // The cursor is closed by try-with-resources on both return paths.
        try (Cursor cursor = getReadableDatabase().query("tb_projeto", new String[]{"nome"}, "id = ?",
                new String[]{String.valueOf(id)}, null, null, null)) {
            // An id with no row returns null before restoreState is ever called.
            if (!cursor.moveToFirst()) {
                return null;
            }
            NDES_project project = new NDES_project(id, cursor.getString(0));
            project.restoreState(this);
            return project;
        }
    }

    /**
     * The newest project, or null when there is none.
     */
    public NDES_project findLastProject() {
        try (Cursor cursor = getReadableDatabase().query("tb_projeto", new String[]{"id"}, null, null,
                null, null, "id DESC", "1")) {
            // A second query by id is made so the result carries its restored state, exactly as
            // findProjectById returns it.
            return cursor.moveToFirst() ? findProjectById(cursor.getLong(0)) : null;
        }
    }
}
