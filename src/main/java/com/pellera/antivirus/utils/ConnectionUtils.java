/*
 * Reports whether there is an active network that is connected; it returns false when no active
 * network exists at all.
 */
package com.pellera.antivirus.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pellera.antivirus.ZiapApplication;

public class ConnectionUtils {
    public static boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) ZiapApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
