/*
 * A Room entity for one stored threat: its name, description, type, attack time, whether it can be
 * removed, and the package it concerns. Each field has a getter and a setter, so Room can read and
 * fill the row.
 */
package com.pellera.antivirus.database;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * One stored threat row, shown by the threat list.
 */
@Entity
public class ThreatDetails {

    /**
     * Room does not generate this key because autoGenerate is not set. The caller has to give each
     * row a distinct uid before it is inserted.
     */
    @PrimaryKey
    private int uid;
    private String name;
    private String desc;
    private String type;
    /**
     * Only attackTime and pkgName get explicit column names (attack_time and pkg_name). The other
     * fields are stored under their own names.
     */
    @ColumnInfo(name = "attack_time")
    private long attackTime;
    private boolean isRemovable;
    @ColumnInfo(name = "pkg_name")
    private String pkgName;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getAttackTime() {
        return attackTime;
    }

    public void setAttackTime(long attackTime) {
        this.attackTime = attackTime;
    }

    public boolean isRemovable() {
        return isRemovable;
    }

    public void setRemovable(boolean removable) {
        isRemovable = removable;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }
}
