/*
 * Keeps in-memory sets of whitelisted package names and uids. load reads every AppWhitelist row
 * through the content provider and builds an AppWhitelist for the installed package of that name.
 * It keeps the entry only when the installed signature equals the stored one. The sets are built
 * on the first isPackageWhitelisted or isUidWhitelisted call and rebuilt by refresh, and every
 * access is synchronized on the one instance.
 */
package com.prinevia.zdetection;

import android.content.Context;

import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.AppWhitelist;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.qbusict.cupboard.CupboardFactory;

/**
 * Packages and uids the native layer treats as safe: the AppWhitelist rows whose installed
 * package still carries the signing key stored in the row. Read from the database on first use
 * and again on refresh.
 */
public class SignatureHelper {

    /**
     * The single shared instance; refresh and all lookups go through it.
     */
    public static final SignatureHelper instance = new SignatureHelper();

    private Set<String> packages;
    private Set<Integer> uids;

    public static void refresh(Context context) {
        instance.load(context);
    }

    private synchronized void load(Context context) {
        Set<String> newPackages = new HashSet<String>();
        Set<Integer> newUids = new HashSet<Integer>();
        List<AppWhitelist> rows = CupboardFactory.cupboard().withContext(context)
                .query(ZDetectionProvider.getContentUriWhitelistApp(context), AppWhitelist.class).list();
        for (AppWhitelist row : rows) {
            try {
                AppWhitelist installed = new AppWhitelist(context, row.packagename);
                // A null installed signature never matches, even when the stored signature is null
                // too.
                if (installed.signature != null && installed.signature.equals(row.signature)) {
                    newPackages.add(installed.packagename);
                    newUids.add(installed.uid);
                }
            } catch (RuntimeException e) {
                ZLog.i("Whitelisted package not available", "package", row.packagename);
            }
        }
        // Both sets are replaced only after the loop finishes, so a query that throws leaves the
        // old sets in place.
        packages = newPackages;
        uids = newUids;
    }

    private synchronized void ensureLoaded() {
        // null means the sets have never been loaded. An empty set after a load is kept and not
        // reloaded.
        if (packages == null) {
            load(ZDetectionInternal.getAppContext());
        }
    }

    public synchronized boolean isPackageWhitelisted(String packageName) {
        ensureLoaded();
        return packages.contains(packageName);
    }

    public synchronized boolean isUidWhitelisted(int uid) {
        ensureLoaded();
        return uids.contains(uid);
    }
}
