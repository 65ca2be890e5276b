/*
 * Declares the reads and writes on ThreatDetails rows that ThreatDetailsDao_Impl carries out, with
 * each write wrapped in its own transaction.
 */
package com.pellera.antivirus.database;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

@Dao
public interface ThreatDetailsDao
{
  /**
   * SQLite table names ignore case, so the lower-case name still reads the ThreatDetails table.
   */
  @Query("SELECT * FROM threatdetails")
  List<ThreatDetails> getAll();

  @Insert
  void insertAll(ThreatDetails... threatDetails);

  /**
   * The row is found by uid alone, so the entity's other fields do not need to match what is
   * stored.
   */
  @Delete
  void delete(ThreatDetails threatDetails);

  @Update
  void update(ThreatDetails... threatDetails);
}
