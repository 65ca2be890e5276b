/*
 * The concrete database behind AntiVirusDatabase. When Room asks for an open helper, it wraps a
 * RoomOpenHelper delegate in the configured SQLite helper factory. The delegate's callbacks then
 * create the ThreatDetails table on first use, check its shape after a migration, and start the
 * invalidation tracker on open. The identity hash written into room_master_table is also passed to
 * RoomOpenHelper, and the two copies must stay equal for the stored schema to be accepted. The DAO
 * is created once and shared across threads.
 */
package com.pellera.antivirus.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class AntiVirusDatabase_Impl extends AntiVirusDatabase {
  /**
   * Volatile, so the double-checked creation in threatDetailsDao gives other threads a fully built
   * DAO.
   */
  private volatile ThreatDetailsDao _threatDetailsDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The version 1 passed to the delegate must equal the version in the @Database annotation.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The columns mirror the ThreatDetails fields. The boolean isRemovable is stored as an
        // INTEGER 0 or 1, attack_time cannot be null, and uid is the primary key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ThreatDetails` (`uid` INTEGER NOT NULL, `name` TEXT, `desc` TEXT, `type` TEXT, `attack_time` INTEGER NOT NULL, `isRemovable` INTEGER NOT NULL, `pkg_name` TEXT, PRIMARY KEY(`uid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps a single row holding the hash, even when the
        // tables are created again.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"ffba37cc1e59b9f6c8ac0cf188516c2f\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the entity table is dropped, and room_master_table stays.
        _db.execSQL("DROP TABLE IF EXISTS `ThreatDetails`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Runs any callbacks registered on the database builder, in the order they were added.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The opened database is stored before the tracker is initialised, because the tracker
        // works on it.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // TableInfo.Column takes name, type, not-null flag and primary-key position. uid is 1, the
        // first key column, and every other column is 0 because it is not in the key.
        final HashMap<String, TableInfo.Column> _columnsThreatDetails = new HashMap<String, TableInfo.Column>(7);
        _columnsThreatDetails.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsThreatDetails.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsThreatDetails.put("desc", new TableInfo.Column("desc", "TEXT", false, 0));
        _columnsThreatDetails.put("type", new TableInfo.Column("type", "TEXT", false, 0));
        _columnsThreatDetails.put("attack_time", new TableInfo.Column("attack_time", "INTEGER", true, 0));
        _columnsThreatDetails.put("isRemovable", new TableInfo.Column("isRemovable", "INTEGER", true, 0));
        _columnsThreatDetails.put("pkg_name", new TableInfo.Column("pkg_name", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysThreatDetails = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesThreatDetails = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoThreatDetails = new TableInfo("ThreatDetails", _columnsThreatDetails, _foreignKeysThreatDetails, _indicesThreatDetails);
        final TableInfo _existingThreatDetails = TableInfo.read(_db, "ThreatDetails");
        // Any difference in columns, foreign keys or indices makes opening fail, and the exception
        // prints the expected and found schemas.
        if (! _infoThreatDetails.equals(_existingThreatDetails)) {
          throw new IllegalStateException("Migration didn't properly handle ThreatDetails(com.pellera.antivirus.database.ThreatDetails).\n"
                  + " Expected:\n" + _infoThreatDetails + "\n"
                  + " Found:\n" + _existingThreatDetails);
        }
      }
    }, "ffba37cc1e59b9f6c8ac0cf188516c2f");
    // configuration.name is the DATABASE_NAME that AntiVirusDatabase passes to the builder.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Required by Room 1.1's RoomDatabase: empties the only table.
    getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `ThreatDetails`");
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The tracker watches only ThreatDetails, the one table whose changes observers can be told
    // about.
    return new InvalidationTracker(this, "ThreatDetails");
  }

  @Override
  public ThreatDetailsDao threatDetailsDao() {
    // The fast path reads without locking. The second null check inside the lock stops two threads
    // that both saw null from building two DAOs.
    if (_threatDetailsDao != null) {
      return _threatDetailsDao;
    } else {
      synchronized(this) {
        if(_threatDetailsDao == null) {
          _threatDetailsDao = new ThreatDetailsDao_Impl(this);
        }
        return _threatDetailsDao;
      }
    }
  }
}
