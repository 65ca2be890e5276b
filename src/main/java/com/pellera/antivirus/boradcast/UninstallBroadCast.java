/*
 * Deletes from the database each stored threat whose package name matches no installed
 * application. The intent is not inspected, so any broadcast delivered here runs the same scan.
 * All rows are loaded first. Each row that has a package name is then compared, ignoring case,
 * with every installed package, and rows without a package name are always kept. Database calls
 * run on the receiving thread, which the main-thread allowance in AntiVirusDatabase permits.
 */
package com.pellera.antivirus.boradcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.pellera.antivirus.database.AntiVirusDatabase;
import com.pellera.antivirus.database.ThreatDetails;

import java.util.List;

public class UninstallBroadCast extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        List<ThreatDetails> storedThreats = AntiVirusDatabase.getAppDatabase(context).threatDetailsDao().getAll();

        for (int i = 0; i < storedThreats.size(); i++)
        {
            android.content.pm.PackageManager pm = context.getPackageManager();
            if (storedThreats.get(i).getPkgName() != null)
            {
                // a threat is removed only when its package is no longer installed
                boolean installed = false;
                // The installed list is fetched again for each threat. One case-insensitive match
                // is enough to keep the row.
                for (ApplicationInfo appInfo : pm.getInstalledApplications(0))
                {
                    Log.e("pkg", appInfo.packageName + " :: " + storedThreats.get(i).getPkgName());
                    if (appInfo.packageName != null
                            && storedThreats.get(i).getPkgName().equalsIgnoreCase(appInfo.packageName))
                    {
                        installed = true;
                    }
                }
                if (!installed)
                {
                    Log.e("pkg", i + " :: " + storedThreats.get(i).getPkgName());
                    // The delete matches on uid alone and leaves storedThreats unchanged, so the
                    // loop's indices stay valid while rows are removed.
                    AntiVirusDatabase.getAppDatabase(context).threatDetailsDao().delete(storedThreats.get(i));
                }
            }
        }
    }
}
