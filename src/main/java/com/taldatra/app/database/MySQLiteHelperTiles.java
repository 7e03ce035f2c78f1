/*
 * Creates and opens the tile database of one map: the constructor gives the path to
 * SQLiteOpenHelper and makes the path's parent folder, and the first open of a new file creates
 * the single tiles table.
 */
package com.taldatra.app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * Opens the offline tile database of one map, at the path given (the map's file under the maps
 * folder), in the MBTiles layout: one "tiles" row per zoom level, column and row. A tile that is
 * downloaded again replaces the stored one.
 */
public class MySQLiteHelperTiles extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;

    public MySQLiteHelperTiles(Context context, String path) {
        // SQLiteOpenHelper opens the file only on the first getWritableDatabase or
        // getReadableDatabase call, so the folder made below already exists when the file is
        // created.
        super(context, path, null, DATABASE_VERSION);
        // the maps folder may not exist yet on a fresh storage root
        File parent = new File(path).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite key with ON CONFLICT REPLACE turns an insert of an existing zoom, column
        // and row into a delete of the old row plus the new one, so writers never need an update
        // statement.
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB, "
                + "PRIMARY KEY (zoom_level, tile_column, tile_row) ON CONFLICT REPLACE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is only version 1 of the schema.
    }
}
