/*
 * Supplies a fallback DetectionConfiguration. It never asks for foreground running or push
 * registration. Knox, device-admin, lock-screen and server callbacks become log lines. Its
 * notifications are ongoing and use the app's own icon and label. Auto-login depends on whether
 * ZDetectionInternal holds an auth token.
 */
package com.prinevia.zdetection.internal;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.prinevia.zdetection.utils.ZLog;

import java.util.List;

/**
 * The configuration in force while the app sets none: background service, auto-login until a
 * token is saved, no push, Knox or device admin. Its notifications carry the app's icon and label.
 */
public class DefaultDetectionConfiguration implements DetectionConfiguration {

    /**
     * Prefixes each message with the class name, so these fallback calls stand out in the log.
     */
    private static void log(String msg) {
        ZLog.i("DefaultDetectionConfiguration: " + msg);
    }

    private Notification createNotification(Context context, String text) {
        // setOngoing keeps the user from swiping the notification away while it is shown.
        return new NotificationCompat.Builder(context, "")
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(text)
                .setOngoing(true)
                .build();
    }

    @Override
    public boolean shouldRunForeground(Context context) {
        return false;
    }

    @Override
    public Notification createZipsInitializingNotification(Context context) {
        return createNotification(context, "zIPS is starting");
    }

    @Override
    public Notification createZipsRunningNotification(Context context) {
        return createNotification(context, "zIPS is running");
    }

    @Override
    public Notification createZipsRequiresLoginNotification(Context context) {
        return createNotification(context, "Log in to continue");
    }

    @Override
    public void applyKnoxProtectionToPackage(Context context, String packageName, boolean protect) {
        // The Knox calls only log their target and ignore the protect flag.
        log("no Knox policy for package " + packageName);
    }

    @Override
    public void applyKnoxProtectionToAddress(Context context, String address, boolean protect) {
        log("no Knox policy for address " + address);
    }

    @Override
    public void initializeKnoxProtection(Context context) {
        log("no Knox policy to initialize");
    }

    @Override
    public String registerForPushNotifications(Context context) {
        return null;
    }

    @Override
    public void onServerLogout(Context context, String message) {
        // The logout message is only logged; nothing is cleared here.
        log("onServerLogout: " + message);
    }

    @Override
    public void onSubscriptionStarted(Context context) {
        log("onSubscriptionStarted");
    }

    @Override
    public void onMessagesList(Context context, List<String> messages) {
        // The list is logged through its toString, for example "[a, b]"; a null list logs "null".
        log("onMessagesList: " + messages);
    }

    @Override
    public void lockDeviceScreen(Context context, String title, String description) {
        log("lockDeviceScreen: not supported");
    }

    @Override
    public void enableDeviceAdmin(Context context) {
        log("enableDeviceAdmin: not supported");
    }

    /**
     * Logs in automatically while no auth token is saved.
     */
    @Override
    public boolean attemptAutoLogin(Context context) {
        // True only while hasAuthToken reports no token, so auto-login is attempted only until a
        // token is saved.
        return !ZDetectionInternal.hasAuthToken(context);
    }
}
