package com.pellera.antivirus.boradcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.pellera.antivirus.database.AntiVirusDatabase;
import com.pellera.antivirus.database.ThreatDetails;

import java.util.List;

/**
 * Removes stored threats whose package is no longer installed, comparing every stored row against
 * the device's installed applications.
 */
public class UninstallBroadCast extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        List<ThreatDetails> list = AntiVirusDatabase.getAppDatabase(context).threatDetailsDao().getAll();

        for (int i = 0; i < list.size(); i++)
        {
            android.content.pm.PackageManager pm = context.getPackageManager();
            // Rows with no package name are never deleted here.
            if (list.get(i).getPkgName() != null)
            {
                // a threat is removed only when its package is no longer installed
                boolean installed = false;
                for (ApplicationInfo packageInfo : pm.getInstalledApplications(0))
                {
                    Log.e("pkg", packageInfo.packageName + " :: " + list.get(i).getPkgName());
                    // The match ignores case, and installed entries with a null package name are
                    // skipped.
                    if (packageInfo.packageName != null
                            && list.get(i).getPkgName().equalsIgnoreCase(packageInfo.packageName))
                    {
                        installed = true;
                    }
                }
                if (!installed)
                {
                    Log.e("pkg", i + " :: " + list.get(i).getPkgName());
                    // The delete matches on uid only, so the row read above is enough to remove
                    // it.
                    AntiVirusDatabase.getAppDatabase(context).threatDetailsDao().delete(list.get(i));
                }
            }
        }
    }
}
