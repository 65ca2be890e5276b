/*
 * Implements the DAO on a RoomDatabase. The constructor builds three statement adapters once, for
 * insert, delete and update. Each adapter holds its SQL and binds an entity's fields to the
 * numbered placeholders. Each write method runs its adapter inside a transaction. getAll runs a
 * plain query and maps every cursor row to a new ThreatDetails through its setters. Null strings
 * are written as SQL NULL, and booleans are written as 1 or 0 and read back as true when nonzero.
 */
package com.pellera.antivirus.database;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class ThreatDetailsDao_Impl implements ThreatDetailsDao {
  /**
   * The shared database used for transactions and for the getAll query.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfThreatDetails;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfThreatDetails;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfThreatDetails;

  public ThreatDetailsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfThreatDetails = new EntityInsertionAdapter<ThreatDetails>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a duplicate uid throw a constraint error. insertAll then skips
        // setTransactionSuccessful, so the rows already inserted in that call are rolled back too.
        return "INSERT OR ABORT INTO `ThreatDetails`(`uid`,`name`,`desc`,`type`,`attack_time`,`isRemovable`,`pkg_name`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ThreatDetails value) {
        // Placeholders are numbered from 1 in the column order of the SQL above.
        stmt.bindLong(1, value.getUid());
        // Android's bindString rejects null, so a missing string is bound with bindNull instead.
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getDesc() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDesc());
        }
        if (value.getType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getType());
        }
        stmt.bindLong(5, value.getAttackTime());
        final int _tmp;
        // A removable entity is stored as 1 and any other as 0, matching the INTEGER NOT NULL
        // column.
        _tmp = value.isRemovable() ? 1 : 0;
        stmt.bindLong(6, _tmp);
        if (value.getPkgName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getPkgName());
        }
      }
    };
    this.__deletionAdapterOfThreatDetails = new EntityDeletionOrUpdateAdapter<ThreatDetails>(__db) {
      @Override
      public String createQuery() {
        // Only the uid is bound, so the entity's other fields have no effect on which row is
        // deleted.
        return "DELETE FROM `ThreatDetails` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ThreatDetails value) {
        stmt.bindLong(1, value.getUid());
      }
    };
    this.__updateAdapterOfThreatDetails = new EntityDeletionOrUpdateAdapter<ThreatDetails>(__db) {
      @Override
      public String createQuery() {
        // Every column is rewritten, uid included, and is set to the same value it is matched on.
        // If no row has that uid, nothing changes and no error is raised.
        return "UPDATE OR ABORT `ThreatDetails` SET `uid` = ?,`name` = ?,`desc` = ?,`type` = ?,`attack_time` = ?,`isRemovable` = ?,`pkg_name` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ThreatDetails value) {
        stmt.bindLong(1, value.getUid());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getDesc() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDesc());
        }
        if (value.getType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getType());
        }
        stmt.bindLong(5, value.getAttackTime());
        final int _tmp;
        _tmp = value.isRemovable() ? 1 : 0;
        stmt.bindLong(6, _tmp);
        if (value.getPkgName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getPkgName());
        }
        // The eighth placeholder is the WHERE key, so the uid is bound a second time.
        stmt.bindLong(8, value.getUid());
      }
    };
  }

  @Override
  public void insertAll(ThreatDetails... threatDetails) {
    __db.beginTransaction();
    try {
      // Each entity in the varargs array is bound and executed in turn, and an empty array writes
      // nothing.
      __insertionAdapterOfThreatDetails.insert(threatDetails);
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction commits only if setTransactionSuccessful ran before it. If any step threw,
      // the whole call is rolled back.
      __db.endTransaction();
    }
  }

  @Override
  public void delete(ThreatDetails threatDetails) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfThreatDetails.handle(threatDetails);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(ThreatDetails... threatDetails) {
    __db.beginTransaction();
    try {
      // handleMultiple executes the statement once for each entity, all inside the one
      // transaction.
      __updateAdapterOfThreatDetails.handleMultiple(threatDetails);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ThreatDetails> getAll() {
    final String _sql = "SELECT * FROM threatdetails";
    // The query has no arguments. The statement is taken from a shared pool and must be released,
    // which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Columns are found by name, so the order SELECT * returns them in does not matter, and a
      // missing column throws.
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfDesc = _cursor.getColumnIndexOrThrow("desc");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfAttackTime = _cursor.getColumnIndexOrThrow("attack_time");
      final int _cursorIndexOfIsRemovable = _cursor.getColumnIndexOrThrow("isRemovable");
      final int _cursorIndexOfPkgName = _cursor.getColumnIndexOrThrow("pkg_name");
      // Capacity is set to the row count. An empty table gives an empty list, not null.
      final List<ThreatDetails> _result = new ArrayList<ThreatDetails>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ThreatDetails _item;
        _item = new ThreatDetails();
        _item.setUid(_cursor.getInt(_cursorIndexOfUid));
        _item.setName(_cursor.getString(_cursorIndexOfName));
        _item.setDesc(_cursor.getString(_cursorIndexOfDesc));
        _item.setType(_cursor.getString(_cursorIndexOfType));
        _item.setAttackTime(_cursor.getLong(_cursorIndexOfAttackTime));
        final boolean _tmp;
        // Any nonzero stored value reads as removable, so both 1 and 2 give true.
        _tmp = _cursor.getInt(_cursorIndexOfIsRemovable) != 0;
        _item.setRemovable(_tmp);
        _item.setPkgName(_cursor.getString(_cursorIndexOfPkgName));
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement returned to the pool even when mapping a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }
}
