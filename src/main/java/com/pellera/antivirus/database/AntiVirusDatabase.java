/*
 * A Room database with a single ThreatDetails table, reached through one lazily built static
 * instance that all callers share.
 */
package com.pellera.antivirus.database;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

@Database(entities = {ThreatDetails.class}, version = 1, exportSchema = false)
public abstract class AntiVirusDatabase extends RoomDatabase
{
    private static AntiVirusDatabase INSTANCE;

    public static final String DATABASE_NAME = "anti-virus-database";

    // The instance is built from the application context, so it holds no reference to the activity
    // or receiver that first asks for it.
    public static AntiVirusDatabase getAppDatabase(Context context)
    {
        if (INSTANCE == null)
        {
            INSTANCE = Room.databaseBuilder(context.getApplicationContext(), AntiVirusDatabase.class, DATABASE_NAME)
                    // allow queries on the main thread.
                    .allowMainThreadQueries()
                    .build();
        }
        return INSTANCE;
    }

    // Only the cached reference is cleared, and the next getAppDatabase call builds a new
    // instance.
    public static void destroyInstance()
    {
        INSTANCE = null;
    }

    // AntiVirusDatabase_Impl implements this and hands back one DAO per database instance.
    public abstract ThreatDetailsDao threatDetailsDao();
}
