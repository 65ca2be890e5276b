/*
 * Exposes the SDK's SQLite tables through a ContentProvider whose authority is the host package
 * name plus ".zdetection.provider". Each URI is matched to a code that indexes both TABLES and
 * KEY_COLUMNS. For keyed paths, where and whereArgs prepend a "column = ?" condition. Its value
 * comes from the last path segment, or is the APK-suspected threat type for threats-apps. Every
 * write notifies observers of the URI, and query registers its cursor for those notifications.
 */
package com.prinevia.zdetection.db.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.ZDetectionDatabaseHelper;

/**
 * Content provider over the zdetection.db tables. Paths: threats, threats-apps (the suspected APK
 * threats), whitelist-app[/package], wifi[/bssid/BSSID] and settings/KEY.
 */
public class ZDetectionProvider extends ContentProvider {

    /**
     * Match codes double as indexes into TABLES and KEY_COLUMNS, so all three must stay in the
     * same order.
     */
    private static final int THREATS = 0, THREATS_APPS = 1, WHITELIST_APP = 2, WHITELIST_APP_PACKAGE = 3,
            WIFI = 4, WIFI_BSSID = 5, SETTINGS_KEY = 6;

    private static final String[] TABLES = {"Threat", "Threat", "AppWhitelist", "AppWhitelist",
            "WifiConnection", "WifiConnection", "ZConfig"};

    /** Column a path narrows the rows by, or null when it names the whole table. */
    private static final String[] KEY_COLUMNS = {null, "threatInternalId", null, "packagename",
            null, "bssid", "key"};

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private ZDetectionDatabaseHelper dbHelper;

    /**
     * Built from the package, so each host app gets its own authority. It must equal the authority
     * declared for this provider in the manifest, or the URIs built here reach nothing.
     */
    private static String authority(Context context) {
        return context.getPackageName() + ".zdetection.provider";
    }

    private static Uri getContentUri(Context context, String path) {
        return Uri.parse("content://" + authority(context) + "/" + path);
    }

    public static Uri getContentUriThreats(Context context) {
        return getContentUri(context, "threats");
    }

    public static Uri getContentUriThreatsApps(Context context) {
        return getContentUri(context, "threats-apps");
    }

    public static Uri getContentUriWhitelistApp(Context context) {
        return getContentUri(context, "whitelist-app");
    }

    public static Uri getContentUriWifi(Context context) {
        return getContentUri(context, "wifi");
    }

    public static Uri getContentUriSettings(Context context) {
        return getContentUri(context, "settings");
    }

    @Override
    public boolean onCreate() {
        String authority = authority(getContext());
        matcher.addURI(authority, "threats", THREATS);
        matcher.addURI(authority, "threats-apps", THREATS_APPS);
        matcher.addURI(authority, "whitelist-app", WHITELIST_APP);
        matcher.addURI(authority, "whitelist-app/*", WHITELIST_APP_PACKAGE);
        matcher.addURI(authority, "wifi", WIFI);
        // A "*" matches one path segment, so the BSSID or package name is the last segment, which
        // whereArgs reads; a value containing "/" matches no pattern.
        matcher.addURI(authority, "wifi/bssid/*", WIFI_BSSID);
        matcher.addURI(authority, "settings/*", SETTINGS_KEY);
        dbHelper = new ZDetectionDatabaseHelper(getContext());
        return true;
    }

    private int match(Uri uri) {
        int match = matcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static String where(int match, String selection) {
        if (KEY_COLUMNS[match] == null) {
            return selection;
        }
        // The path key is ANDed with the caller's selection. The selection is put in parentheses
        // so that an OR inside it cannot widen the match. For example, settings/polling_interval
        // with selection "a=? OR b=?" gives "key = ? AND (a=? OR b=?)".
        return KEY_COLUMNS[match] + " = ?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    private static String[] whereArgs(int match, Uri uri, String[] selectionArgs) {
        if (KEY_COLUMNS[match] == null) {
            return selectionArgs;
        }
        int extra = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[extra + 1];
        // The key value goes first, to line up with the leading "?" that where adds, and the
        // caller's arguments follow. For threats-apps it is the APK_SUSPECTED type number; for
        // other keyed paths it is the last path segment.
        args[0] = match == THREATS_APPS ? String.valueOf(ThreatType.APK_SUSPECTED.getValue()) : uri.getLastPathSegment();
        if (extra > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, extra);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLES[match], projection,
                where(match, selection), whereArgs(match, uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Unlike delete and update, insert ignores the path key, so whitelist-app/pkg inserts exactly
     * the given values into AppWhitelist. A failed insert (id -1) returns null and notifies no
     * one.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = dbHelper.getWritableDatabase().insert(TABLES[match(uri)], null, values);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = dbHelper.getWritableDatabase().delete(TABLES[match], where(match, selection),
                whereArgs(match, uri, selectionArgs));
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = dbHelper.getWritableDatabase().update(TABLES[match], values, where(match, selection),
                whereArgs(match, uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
