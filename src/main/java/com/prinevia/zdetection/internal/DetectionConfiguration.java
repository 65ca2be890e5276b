package com.prinevia.zdetection.internal;

import android.app.Notification;
import android.content.Context;

import java.util.List;

/**
 * DetectionConfiguration is used by ZDetection to determine how ZDetection should behave when interacting with data.
 */
public interface DetectionConfiguration {

	/**
	 * Return true if ZDetection should run in the foreground.
	 */
	boolean shouldRunForeground(Context context);

	/**
	 * Return a notification that should be shown while ZDetection is starting up, but is not yet in the running state.
	 */
	Notification createZipsInitializingNotification(Context context);

	/**
	 * Return a notification that should be shown when MTD is running successfully.
	 */
	Notification createZipsRunningNotification(Context context);

	/**
	 * Return a notification telling the user that they need to log in to continue.
	 */
	Notification createZipsRequiresLoginNotification(Context context);

	/**
	* Remove or enable Knox policy.
	*
	* @param protect true if apply policy on else remove policy.
	*/
	void applyKnoxProtectionToPackage(Context context, String packageName, boolean protect);

	/**
	* Remove or enable Knox policy.
	*
	* @param protect true if apply policy on else remove policy.
	*/
	void applyKnoxProtectionToAddress(Context context, String address, boolean protect);

	/**
	* Initialize application specific Knox Policy.
	*/
	void initializeKnoxProtection(Context context);

	/**
	 * Perform any necessary initialization for receiving server push notifications.
	 */
	String registerForPushNotifications(Context context);

	/**
	 * Called when ZDetection has been logged out by the server.
	 */
	void onServerLogout(Context context, String message);

	/**
	 * Called after a successful subscription has been made
	 */
	void onSubscriptionStarted(Context context);

	/**
	 * Called with the list of messages that have been retrieved from the server.
	 */
	void onMessagesList(Context context, List<String> messages);

	/**
	 * Lock the device screen with the given title and description.
	 */
	void lockDeviceScreen(Context context, String title, String description);

	/**
	 * Enable device administration.
	 */
	void enableDeviceAdmin(Context context);

    /**
     * Attempt an automatic login.
     */
    boolean attemptAutoLogin(Context context);
}
