/*
 * Keeps playlists in one SQLite table and offers static helpers that read and write it through a
 * single shared database handle. open or ensureOpen must run before any other call, because every
 * query goes through the static db field. createTableIfMissing then creates the Playlist table.
 * Reads turn rows into Category objects and use the default colour 0xFF404040 wherever
 * CustomColour is null. Writes build SQL strings with numeric IDs placed inline and single quotes
 * doubled in text values.
 */
package com.l.dan.customsound;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Handles database operations for playlists
 */
public class PlaylistDatabase {
    /**
     * Every method shares this handle, and it stays null until open succeeds; each query below
     * assumes it has been set.
     */
    private static SQLiteDatabase db;

    public static void createTableIfMissing() {
        createPlaylistTable(db);
    }

    public static void open(Context context) {
        db = context.openOrCreateDatabase("Customsound", Context.MODE_PRIVATE, null);
    }

    /**
     * Opens only when db is still null, so repeat calls reuse the existing handle; returns false
     * if opening left db null.
     */
    public static boolean ensureOpen(Context context) {
        if(db == null) {
            open(context);
        }
        return (db != null);
    }

    /**
     * IF NOT EXISTS lets this run on every start without touching existing rows; CustomColour is
     * the only nullable column, and a null there means the playlist has no custom colour.
     */
    private static void createPlaylistTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Playlist " +
                           "(ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                           "Name TEXT NOT NULL, " +
                           "CustomColour INTEGER, " +
                           "DirectoryPath TEXT NOT NULL);");
    }

    public static ArrayList<Category> getAllPlaylists() {
        ArrayList<Category> categories = new ArrayList<>();

        Cursor categoryRows = db.rawQuery("SELECT Playlist.ID, Playlist.Name, Playlist" +
                                                  ".CustomColour, Playlist.DirectoryPath FROM " +
                                                  "Playlist ORDER BY Playlist.Name ASC", null);
        while(categoryRows.moveToNext()) {
            int id = categoryRows.getInt(0);
            String name = categoryRows.getString(1);
            // A null colour, such as one left by clearCustomColours, reads as 0xFF404040.
            int colour = categoryRows.isNull(2)
                    ? 0xFF404040
                    : categoryRows.getInt(2);
            String directory = categoryRows.getString(3);
            categories.add(new Category(id, name, colour, directory));
        }
        categoryRows.close();
        return categories;
    }

    public static Category getPlaylist(int id) {
        Cursor row = db.rawQuery("SELECT Playlist.ID, Playlist.Name, Playlist" +
                                         ".CustomColour, Playlist.DirectoryPath FROM Playlist " +
                                         "WHERE Playlist.ID = " + id, null);
        // If no row has this ID the loop never runs, so the result is a Category with ID -1, an
        // empty name and path, and the default colour.
        int foundId = -1;
        String name = "", directoryPath = "";
        int colour = 0xFF404040;
        while(row.moveToNext()) {
            foundId = row.getInt(0);
            name = row.getString(1);
            colour = row.isNull(2)
                    ? 0xFF404040
                    : row.getInt(2);
            directoryPath = row.getString(3);
        }
        row.close();
        return new Category(foundId, name, colour, directoryPath);
    }

    public static void setPlaylistColour(int playlistId, int colour) {
        db.execSQL("UPDATE Playlist SET CustomColour = " + colour + " WHERE ID = " + playlistId +
                ";");
    }

    public static void clearCustomColours() {
        db.execSQL("UPDATE Playlist SET CustomColour = null;");
    }

    public static void insertPlaylist(String name, String directoryPath) {
        // Default colour 0xFF404040 written as a signed integer
        String colour = "-12566464";
        // Each single quote in the name and path is doubled so the value stays inside its SQL
        // literal: a name of Bob's is written as 'Bob''s'.
        db.execSQL("INSERT INTO Playlist (Name, CustomColour, DirectoryPath) VALUES " +
                "('" + name.replace("'", "''") + "', " +
                colour + ", " +
                "'" + directoryPath.replace("'", "''") + "')");
    }

    public static void renamePlaylist(int id, String newName) {
        db.execSQL("UPDATE Playlist SET Name = '" + newName.replace("'", "''") + "' " +
                "WHERE ID = " + id);
    }

    public static void deletePlaylist(int id) {
        db.execSQL("DELETE FROM Playlist WHERE ID = " + id);
    }

    public static String getDirectoryPath(int playlistId) {
        Cursor path = db.rawQuery("SELECT DirectoryPath FROM Playlist WHERE ID = "+playlistId,
                null);
        // Stays empty when no playlist has this ID.
        String directoryPath = "";
        while(path.moveToNext())
            directoryPath = path.getString(0);
        path.close();
        return directoryPath;
    }

    public static int getCustomColour(int playlistId) {
        Cursor cursor = db.rawQuery("SELECT CustomColour FROM Playlist WHERE ID = " + playlistId +
                ";", null);
        // Stays 0 when no row matches, whereas a matching row with a null colour gives 0xFF404040.
        int colour = 0;
        while(cursor.moveToNext()) {
            colour = cursor.isNull(0)
                    ? 0xFF404040
                    : cursor.getInt(0);
        }
        cursor.close();
        return colour;
    }
}
