package com.pribeno.android;

import android.app.Application;

import com.keepassdroid.Database;

/**
 * Holds the one open vault database of the process.
 */
public class MVKApp extends Application {

    private static Database db = null;
    private static boolean shutdown = false;

    /**
     * The database is created empty on first use; callers clear and reload it in place.
     */
    public static synchronized Database getDB() {
        if (db == null) {
            db = new Database();
        }
        return db;
    }

    public static void clearShutdown() {
        shutdown = false;
    }
}
