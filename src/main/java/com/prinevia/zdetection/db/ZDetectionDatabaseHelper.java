/*
 * SQLite open helper for the detection database. The static block registers five model classes
 * with cupboard, so table creation and upgrade know every entity before any helper instance
 * exists. onCreate builds the tables, adds unique indexes and seeds default configs, while
 * onUpgrade updates the tables to the registered entities and adds the indexes for databases older
 * than version 3.
 */
package com.prinevia.zdetection.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.prinevia.zdetection.api.v1.enums.ZConfigs;
import com.prinevia.zdetection.db.model.AppWhitelist;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.db.model.WifiConnection;
import com.prinevia.zdetection.db.model.WifiWhitelist;
import com.prinevia.zdetection.db.model.ZConfig;
import com.prinevia.zdetection.utils.ZLog;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

public class ZDetectionDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "zdetection.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases.
     */
    private static final int DATABASE_VERSION = 4;

    static {
        cupboard().register(AppWhitelist.class);
        cupboard().register(WifiWhitelist.class);
        cupboard().register(ZConfig.class);
        cupboard().register(Threat.class);
        cupboard().register(WifiConnection.class);
    }

    public ZDetectionDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Seeds six config rows with their initial values, for example POLLING_INTERVAL set to 1800.
     * The helper calls this only from onCreate, so upgraded databases are not re-seeded.
     */
    public void insertDefaultConfigs(final SQLiteDatabase db) {

        cupboard().withDatabase(db).put(new ZConfig(ZConfigs.DETECTION_MODIFIED_FROM, 0));

        cupboard().withDatabase(db).put(new ZConfig(ZConfigs.DETECTION_ENGINE_STATE, 1));
        cupboard().withDatabase(db).put(new ZConfig(ZConfigs.LOCAL_EVENT_DETAIL, 0));
        cupboard().withDatabase(db).put(new ZConfig(ZConfigs.POLLING_INTERVAL, 1800));
        cupboard().withDatabase(db).put(new ZConfig(ZConfigs.REMOTE_EVENT_SEVERITY, 1));
        cupboard().withDatabase(db).put(new ZConfig(ZConfigs.LOCAL_EVENT_SEVERITY, 1));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        cupboard().withDatabase(db).createTables();

        // These indexes reject a second whitelist row with the same bssid or package name.
        db.execSQL("create unique index unique_bssid on WifiWhitelist(bssid);");
        db.execSQL("create unique index unique_app on AppWhitelist(packagename);");

        insertDefaultConfigs(db);

        ZLog.i("Created database tables");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ZLog.i("Upgrading database", "from", oldVersion, "to", newVersion);

        cupboard().withDatabase(db).upgradeTables();

        // Databases created at version 3 or later already have the indexes from onCreate, and
        // creating an existing index fails in SQLite, hence the guard.
        if ( oldVersion < 3 ) {
            db.execSQL("create unique index unique_bssid on WifiWhitelist(bssid);");
            db.execSQL("create unique index unique_app on AppWhitelist(packagename);");
        }
    }

}
