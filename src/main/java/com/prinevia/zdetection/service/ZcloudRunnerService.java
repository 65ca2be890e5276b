/*
 * Runs the cloud login and the native detection engine as an Android service, and keeps one shared
 * DetectionState describing both. A LoginHandler carries out the login paths and reports back
 * through loginListener, which stores tokens in the "zcloud" preferences, updates the state and,
 * on success, queues the native engine start. Engine starts, foreground changes, command polls and
 * scan-status checks run one at a time on a HandlerThread through PollHandler. The static queue
 * methods reach that handler through the instance set in onCreate, so they do nothing until
 * onCreate has run. Every state change goes through updateDetectionState, which holds the service
 * monitor, merges null arguments from the current state and tells ZDetectionInternal when the
 * state differs.
 */
package com.prinevia.zdetection.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.prinevia.config.ConfigFileController;
import com.prinevia.config.Version;
import com.prinevia.zdetection.R;
import com.prinevia.zdetection.TRMHelper;
import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.db.ThreatUtils;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.internal.DetectionConfiguration;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.ZipsHelper;
import com.prinevia.zdetection.internal.commands.LogoutCommand;
import com.prinevia.zdetection.internal.internalevent.ZCoreUniqueIdCommand;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zdetection.vulntests.UnlockAndWifiReceiver;
import com.prinevia.zdetection.vulntests.karma.KarmaDetector;
import com.prinevia.zips.Zips;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class ZcloudRunnerService extends Service {
    /**
     * Unit of work wrapped by GuardedRunnable, so a failure inside it is logged and native
     * detection is stopped instead of the exception reaching the handler thread.
     */
    interface Callback {
        void execute();
    }

    private static final long MAX_LOGIN_DURATION = TimeUnit.DAYS.toMillis(4); // cancel login after a few days

    /**
     * The three message codes PollHandler handles; any other code is only logged by name and
     * otherwise ignored.
     */
    private static final int MSG_POLL_COMMAND_URL = 4567;
    private static final int MSG_EXECUTE_RUNNABLE = 4568;
    /**
     * Public so other classes can schedule a scan-status check through queueMsg.
     */
    public static final int MSG_CHECK_SCAN_STATUS = 4569;

    /**
     * Both are created in onCreate after the LoginHandler; until then pollHandler is null and the
     * static queue methods drop their messages.
     */
    private HandlerThread handlerThread;
    private PollHandler pollHandler;

    /**
     * Set in onCreate and never cleared in this class; the static queue methods use it to find the
     * running service's handler.
     */
    private static ZcloudRunnerService instance;
    /**
     * Replaced only inside updateDetectionState while the service monitor is held; each
     * replacement is a new object rather than a change to this one.
     */
    private DetectionState detectionState = new DetectionState(ZCloudState.NOT_RUNNING, ZEngineState.NOT_DETECTING, ZErrorState.NO_ERROR);

    private LoginHandler loginHandler;
    private ZcloudServiceBinder binder = new ZcloudServiceBinder(this);
    /**
     * Registered in onCreate for connectivity, unlock, Wi-Fi state and proxy broadcasts, and
     * unregistered in onDestroy.
     */
    private UnlockAndWifiReceiver unlockAndWifiReceiver = new UnlockAndWifiReceiver();

    /**
     * Returns null when no token has been stored; only the presence of the token is logged, never
     * its value.
     */
    private String readAuthToken() {
        String token = getPreferences().getString("AUTH_TOKEN", null);

        log("getAuthToken(): " + (token != null ? "<present>" : null));

        return token;
    }

    private static void log(String message) {
        ZLog.i("ZcloudRunnerService: " + message);
    }

    /**
     * On non-release builds, the first line of comm.dat becomes the comm-channel acceptor given to
     * LoginHandler.setAcceptors in onCreate. Release builds, a missing file or a read error give
     * the empty string; an empty file gives null, because readLine returns null at end of stream.
     */
    private String readCommChannelFile() {
        if (!Version.IS_RELEASE_VER) {
            File commDat = new File("/data/local/tmp/comm.dat");
            if (commDat.exists()) {
                BufferedReader reader = null;

                try {
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(commDat)));

                    return reader.readLine();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        ZLog.errorException("Error reading from comm.dat", e);
                    }
                }
            }
        }

        return "";
    }

    private String getReleaseAcceptor() {
        return getString(R.string.release_acceptor);
    }

    private String getStagingAcceptor() {
        return getString(R.string.staging_acceptor);
    }

    private String getDevelopmentAcceptor() {
        return getString(R.string.development_acceptor);
    }

    /**
     * Private "zcloud" store holding AUTH_TOKEN, login, last_login_date, LAST_BUILDID and
     * COMMUNICATION_CHANNEL; the static getAuthToken reads the same file and key without needing a
     * running service.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences("zcloud", Context.MODE_PRIVATE);
    }

    public static String getAuthToken(Context context) {
        return context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).getString("AUTH_TOKEN", null);
    }

    /**
     * Runs on handlerThread's looper, so polls, queued runnables and scan checks execute one at a
     * time in the order they become due, never alongside each other.
     */
    class PollHandler extends Handler {
        /**
         * Starting at 0 makes the first poll pass the 60-second check, since the current time is
         * far more than 60,000 ms past the epoch.
         */
        private long lastPollTime = 0;

        PollHandler(Looper looper) {
            super(looper);
        }

        /**
         * Used only for log text; codes other than the three known ones print as their decimal
         * value.
         */
        private String messageName(int what) {
            String ret = "";

            switch (what) {
                case MSG_POLL_COMMAND_URL:
                    ret = "MSG_POLL_COMMAND_URL";

                    break;
                case MSG_EXECUTE_RUNNABLE:
                    ret = "MSG_EXECUTE_RUNNABLE";

                    break;
                case MSG_CHECK_SCAN_STATUS:
                    ret = "MSG_CHECK_SCAN_STATUS";

                    break;
                default:
                    ret = Integer.toString(what);

                    break;
            }

            return ret;
        }

        /**
         * A delay of zero or less sends at once; earlier messages of the same type are not
         * removed, so repeated calls queue repeated messages.
         */
        public void queueMessage(int msgType, long delayInMillis) {
            Message message = obtainMessage(msgType);

            if (delayInMillis > 0) {
                sendMessageDelayed(message, delayInMillis);
            } else {
                sendMessage(message);
            }
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            log("handleMessage(" + messageName(msg.what) + ")");

            // Polls less than 60,000 ms after the last completed one are dropped, not deferred.
            // Example: last poll finished at t, message arrives at t+45,000 ms, so it is logged
            // and ignored; at t+61,000 ms the command URL is queried. lastPollTime is taken after
            // alertZcloudCommands returns, so the window counts from the end of the call.
            if (msg.what == MSG_POLL_COMMAND_URL) {
                long durationFromLastPoll = System.currentTimeMillis() - lastPollTime;

                if (durationFromLastPoll > 60 * 1000) {

                    String url = TRMHelper.INSTANCE.getCommandsUrl();

                    log("\tQuery command url: " + url);

                    ZipsHelper.alertZcloudCommands(url);

                    lastPollTime = System.currentTimeMillis();
                } else {
                    log(
                            "\tBypassing this message. Try to query too quickly. Last poll "
                                    + durationFromLastPoll
                                    + " millis ago.");
                }
            } else if (msg.what == MSG_EXECUTE_RUNNABLE) {
                // msg.obj is the Runnable attached by queueRunnable. Exceptions are not caught
                // here, so only runnables wrapped in GuardedRunnable have their failures handled.
                Runnable toRun = (Runnable) msg.obj;

                log("\tExecuting runnable: " + toRun.hashCode());

                toRun.run();
            } else if (msg.what == MSG_CHECK_SCAN_STATUS) {
                log("\tChecking SCAN status");

                // Acts only when no malware scan has either finished or started, both stats being
                // 0 or less.
                long malwareScanDate = ZipsStatistics.getLStat("STAT_MALWARE_DATE");
                long lastMalwareStart = ZipsStatistics.getLStat("STAT_MALWARE_START");

                log("\tMalware date=" + malwareScanDate);
                log("\tMalware start=" + lastMalwareStart);

                if (malwareScanDate <= 0 && lastMalwareStart <= 0) {
                    log(
                            "\tWhitelist date=" + ZipsStatistics.getLStat(
                                    "STAT_WHITELIST_DOWNLOAD_DATE"));
                    log(
                            "\tZBLB date=" + ZipsStatistics.getLStat(
                                    "STAT_ZBLB_DOWNLOAD_DATE"));

                    // Two cases start a scan. Example: whitelist date 0 and ZBLB date above 0
                    // starts one at once; whitelist date above 0 but TRM date 0 matches neither
                    // branch, so nothing happens and no later check is scheduled.
                    if (ZipsStatistics.getLStat(
                            "STAT_WHITELIST_DOWNLOAD_DATE") == 0L
                            && ZipsStatistics.getLStat(
                            "STAT_ZBLB_DOWNLOAD_DATE") > 0) {
                        log(
                                "\tNever got a whitelist, but we have a malware DB already. Kick off scan now.");
                        ZDetectionInternal.startMalwareScanAsync(ZDetectionInternal.getAppContext());
                    } else if (ZipsStatistics.getLStat(
                            "STAT_WHITELIST_DOWNLOAD_DATE") > 0
                            && ZipsStatistics.getLStat(
                            "STAT_TRM_DOWNLOAD_DATE") > 0) {
                        log(
                                "\tHave whitelist. Have TRM. Have not scanned yet for some reason. Kick off scan now.");
                        ZDetectionInternal.startMalwareScanAsync(ZDetectionInternal.getAppContext());
                    }
                }
            }
        }
    }

    /**
     * Every outcome except a retry calls reset, so the LoginHandler is idle before the next login
     * path starts.
     */
    private LoginHandler.LoginCallback loginListener = new LoginHandler.LoginCallback() {
        @Override
        public void onServerUnreachable(LoginHandler.LoginType loginType) {
            // The elapsed-time test is checked first, so auth-token, config and activation-token
            // logins retry only until MAX_LOGIN_DURATION has passed, then are cancelled like an
            // AUTO_HASH failure.
            log("onConnectionError(" + loginType + "): duration=" + loginHandler.getLoginElapsedMillis());

            ZipsStatistics.logEvent(ZipsStatistics.BuildType.DEBUG,
                    "Connection Error: " + loginType.name());

            if (loginType == LoginHandler.LoginType.AUTO_HASH || loginHandler.getLoginElapsedMillis() >= MAX_LOGIN_DURATION) {
                updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.LOGIN_CANCELLED);

                loginHandler.reset();
                queueSetForeground(false);
            } else if (loginType == LoginHandler.LoginType.AUTH_TOKEN || loginType == LoginHandler.LoginType.CONFIG || loginType == LoginHandler.LoginType.ACTIVATION_TOKEN) {
                // Automatically retry the network connection
                if (loginType == LoginHandler.LoginType.AUTH_TOKEN) {
                    updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.CONNECTION_ERROR);
                }

                log("\tAutomatically retying to login on connection error...");

                loginHandler.retryLogin();
            } else {
                // Any other login type is not retried: the error is published, the handler is
                // reset and the foreground notification is dropped.
                updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.CONNECTION_ERROR);

                log("\tResetting the LoginHandler on error.");

                loginHandler.reset();
                queueSetForeground(false);
            }
        }

        @Override
        public void onLoginAttempt(LoginHandler.LoginType loginType, String url) {
            log("onConnectionAttempt(" + loginType + "," + url + ")");

            ZipsStatistics.logEvent(ZipsStatistics.BuildType.DEBUG,
                    "Connecting to " + url);
            updateDetectionState(ZCloudState.AUTHENTICATING, null, ZErrorState.NO_ERROR);

            if (ZDetectionInternal.getConfiguration().shouldRunForeground(ZcloudRunnerService.this)) {
                queueSetForeground(true);
            }
        }

        @Override
        public void onPasswordResetSuccess() {
            log("onPasswordReset()");

            updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.RESET_PASSWORD);

            loginHandler.reset();
        }

        @Override
        public void onLoginSuccess(LoginHandler.LoginType loginType, String token, String login) {
            log("onLoginSuccess(" + loginType + "," + (TextUtils.isEmpty(token) ? "" : "<token>") + "," + login + ")");

            ZipsStatistics.logEvent(ZipsStatistics.BuildType.DEBUG,
                    "Logged in via " + loginType.name());

            // Resets the handler before any other work, so a later failure in this method does not
            // leave a login still in progress.
            loginHandler.reset();

            SharedPreferences.Editor editor = getPreferences().edit();

            // Empty values are skipped, so a success without a token or login keeps the previously
            // stored ones.
            if (!TextUtils.isEmpty(token)) {
                editor.putString("AUTH_TOKEN", token);
            }

            if (!TextUtils.isEmpty(login)) {
                editor.putString("login", login);
            }

            // Auth-token logins do not move last_login_date, so processConfigFile's
            // ignore_login_before test compares against the last login that used real credentials.
            if (loginType != LoginHandler.LoginType.AUTH_TOKEN) {
                editor.putLong("last_login_date", System.currentTimeMillis());
            }

            editor.apply();

            ZipsStatistics.setStat("STAT_LOGIN_DATE",
                    System.currentTimeMillis());

            Cursor cursor = getContentResolver().query(
                    ZDetectionProvider.getContentUriThreats(
                            getApplicationContext()), null, null, null, null);

            if (cursor != null) {
                cursor.close();
            }

            // A fresh install reads "", which differs from the literal, so the legacy file is
            // deleted once and the literal stored; later logins skip the cleanup until the literal
            // changes.
            String lastBuild = getPreferences().getString("LAST_BUILDID", "");

            if (!"5095".equals(lastBuild)) {
                File zData = new File(getFilesDir(), "zstorage.raw");

                if (zData.delete()) {
                    log("\tCleaned up legacy zstorage file");
                }

                getPreferences().edit()
                        .putString("LAST_BUILDID", "5095")
                        .apply();
            }

            // Only the cloud state becomes RUNNING here; the engine state turns DETECTING later,
            // when the queued startNativeDetection sees the native engine running.
            updateDetectionState(ZCloudState.RUNNING, null, ZErrorState.NO_ERROR);
            queueStartNativeDetection();

            if (ZDetectionInternal.getConfiguration().shouldRunForeground(ZcloudRunnerService.this)) {
                queueSetForeground(true);
            }

            // A non-empty push token sets the stat to true and is sent to the cloud; a null or
            // empty one sets it to false and nothing is sent.
            String pushToken = ZDetectionInternal.getConfiguration()
                    .registerForPushNotifications(getApplicationContext());

            log("\tzIAP implementation returned GMC ID: " + pushToken);

            if (!TextUtils.isEmpty(pushToken)) {
                ZipsStatistics.setBooleanStat("STAT_PUSH_TOKEN_REGISTERED",
                        true); // successfully registered for GMC
                ZipsHelper.sendPushTokenToZcloud(
                        getApplicationContext(),
                        pushToken); //registering the GMC Id with the Zcloud
            } else {
                ZipsStatistics.setBooleanStat("STAT_PUSH_TOKEN_REGISTERED",
                        false);
            }

            // Clear any old Karma fields.
            ZipsStatistics.setStat("STAT_ROGUE_WIFI_BSSID", "");

            // Kick off a Karma scan
            new KarmaDetector(getApplicationContext()).detect();

            if (!Version.IS_RELEASE_VER) {
                ThreatUtils
                        .printAllThreats();
                ThreatUtils
                        .printInstalledThreats();
            }

            // With no malware scan date, the scan status is checked after 30 s (30,000 ms).
            // processDetectionStart clears pending scan-status checks before queueing its own, so
            // this check may be replaced by that five-minute one.
            if (ZipsStatistics.getLStat(
                    "STAT_MALWARE_DATE") == 0L) {
                queueMsg(MSG_CHECK_SCAN_STATUS,
                        30000);
            }
        }

        @Override
        public void onError(Exception e) {
            // The cloud state is passed as null, so it keeps its current value, such as
            // AUTHENTICATING; only the error and its details change, and the foreground
            // notification is left as it is.
            log("onException(): " + e.toString());

            ZipsStatistics.logEvent(ZipsStatistics.BuildType.DEBUG,
                    "Login exception: " + e);

            updateDetectionState(null, null, ZErrorState.CONNECTION_ERROR, e.toString());

            loginHandler.reset();
        }

        @Override
        public void onInvalidCredentials(LoginHandler.LoginType loginType) {
            log("onAuthFailed(" + loginType + ")");

            ZipsStatistics.logEvent(ZipsStatistics.BuildType.DEBUG,
                    "Auth Failed: " + loginType.name());

            // Clears the custom acceptor and the stored unique device id and queues an engine stop
            // before deciding what to report.
            ZcloudRunnerService.this.setCommunicationChannel("");
            ZcloudRunnerService.this.queueStopNativeDetection();
            ZCoreUniqueIdCommand.setUniqueDeviceId(
                    ZcloudRunnerService.this,
                    "");

            loginHandler.reset();

            // An AUTO_HASH failure retries once with the IMEI. Example: a login with id X fails
            // and the IMEI is Y, so the device id becomes Y and the hash login runs again; if that
            // also fails, the handler's id now equals the IMEI and LOGIN_CANCELLED is reported,
            // which ends the loop. An empty IMEI cancels at once.
            if (loginType == LoginHandler.LoginType.AUTO_HASH) {
                ZCoreUniqueIdCommand idCmd =
                        new ZCoreUniqueIdCommand();
                String loginDeviceId =
                        ZcloudRunnerService.this.loginHandler.getDeviceId();
                String imei = idCmd.getImei(
                        ZcloudRunnerService.this);

                if (TextUtils.isEmpty(imei) || TextUtils
                        .equals(loginDeviceId, imei)) {
                    updateDetectionState(ZCloudState.NOT_RUNNING, null,
                            ZErrorState.LOGIN_CANCELLED);
                } else {
                    loginHandler.setDeviceId(imei);
                    loginHandler.loginWithDeviceHash();
                }
            } else {
                updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.AUTH_FAILED);
            }
        }

        @Override
        public void onAccountLocked(LoginHandler.LoginType loginType) {
            log("onLicenseExpired()");

            ZipsStatistics.logEvent(
                    ZipsStatistics.BuildType.DEBUG,
                    "License Expired: " + loginType.name());

            if (loginType == LoginHandler.LoginType.AUTO_HASH) {
                updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.NO_ERROR);
            } else {
                updateDetectionState(
                        ZCloudState.NOT_RUNNING, null, ZErrorState.LICENSE_EXPIRED);
            }

            queueStopNativeDetection();

            loginHandler.reset();
        }
    };

    /**
     * Runs from updateDetectionState while the service monitor is held, on each engine
     * NOT_DETECTING to DETECTING transition.
     */
    private void processDetectionStart() {
        log("processDetectionStart()");

        if (ZipsStatistics.getLStat("STAT_MALWARE_DATE") <= 0) {
            // Removing pending checks before queueing keeps at most one scan-status check waiting;
            // the new one fires after 300,000 ms.
            pollHandler.removeMessages(MSG_CHECK_SCAN_STATUS);
            pollHandler
                    .queueMessage(MSG_CHECK_SCAN_STATUS,
                            TimeUnit.MINUTES.toMillis(
                                    5));
        } else {
            log("\tMalware scan has already run -- check for new applications to scan.");

            ZDetectionInternal.scanForNewApplications(this);
        }
    }

    /**
     * Copies each file under the "zdetection" assets folder into the private files directory.
     * Names that already exist there are skipped, so an existing file is kept even when the asset
     * differs.
     */
    private void extractAssets() {
        try {
            String[] files = getAssets().list("zdetection");

            if (files != null) {
                // One 4096-byte buffer is reused for every file; each write uses only the byte
                // count that read returned.
                byte[] buffer = new byte[4096];

                for (String filename : files) {
                    if (getFileStreamPath(filename).exists()) {
                        log("Not copying asset - File exists: " + filename);

                        continue;
                    }

                    int len;
                    InputStream is = null;
                    OutputStream os = null;

                    try {
                        log("Extracting file: " + filename + " to" + getFileStreamPath(filename).getAbsolutePath());

                        is = getAssets().open("zdetection/" + filename);
                        os = openFileOutput(filename, Context.MODE_PRIVATE);

                        while ((len = is.read(buffer)) > 0) {
                            os.write(buffer, 0, len);
                        }

                        // After a database asset is copied, its download-date stat is set to now
                        // only when still 0, so an extracted ZBLB database counts as present for
                        // the MSG_CHECK_SCAN_STATUS check.
                        if (!TextUtils.isEmpty(filename) && filename.endsWith("zdb.bin")) {
                            if (ZipsStatistics.getLStat("STAT_ZBLB_DOWNLOAD_DATE") == 0) {
                                log("\tDefaulting ZBLB DB download date to now.");

                                ZipsStatistics.setStat("STAT_ZBLB_DOWNLOAD_COUNT", 0L);
                                ZipsStatistics.setStat("STAT_ZBLB_DOWNLOAD_DATE", System.currentTimeMillis());
                            }
                        } else if (!TextUtils.isEmpty(filename) && filename.endsWith(".zee9")) {
                            if (ZipsStatistics.getLStat("STAT_Z9_DOWNLOAD_DATE") == 0) {
                                log("\tDefaulting Z9 DB download date to now.");

                                ZipsStatistics.setStat("STAT_Z9_DOWNLOAD_DATE", System.currentTimeMillis());
                            }
                        }
                    } catch (Exception e) {
                        // A partly written file would count as extracted on every later start.
                        deleteFile(filename);
                        // The rethrown exception reaches the outer catch, which logs it and ends
                        // extraction, so files after the failing one are not copied on this start.
                        throw e;
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Throwable t) {
                            }
                        }

                        if (os != null) {
                            try {
                                os.close();
                            } catch (Throwable t) {
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log(e.toString());
            ZLog.errorException("Error extracting assets", e);
        }
    }

    /**
     * Loads the config file and, if ignore_login_before is set, parses it as "yyyy/MM/dd HH:mm" in
     * UTC. When last_login_date is earlier, the activation files are deleted. Example: a device
     * that never stored last_login_date reads 0, which is earlier than any parsed time, so its
     * activation files are removed. A parse failure is logged and nothing is deleted.
     */
    private void processConfigFile() {
        log("processConfigFile:");

        ConfigFileController.initConfig(this.getApplicationContext());

        try {
            if (ConfigFileController.ignoreLoginBefore != null) {
                log("\tignore_login_before has been set - checking if we need to log out.");

                log("\tignore_login_before:" + ConfigFileController.ignoreLoginBefore);

                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy/MM/dd HH:mm",
                        Locale.US);

                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                long ignoreLoginBefore = sdf
                        .parse(ConfigFileController.ignoreLoginBefore).getTime();
                long lastLoginDate = getPreferences()
                        .getLong("last_login_date", 0);

                log("\tLast login occured at: " + new Date(lastLoginDate));

                if (lastLoginDate < ignoreLoginBefore) {
                    log("\tlast_login_date is later than ignore_login_before, removing all configuration and logging out");

                    LogoutCommand.deleteActivationFiles(getApplicationContext());
                }
            }
        } catch (Exception e) {
            ZLog.errorException("Error parsing ignore_login_before", e);
        }
    }

    /**
     * Synchronized on the service, the same monitor updateDetectionState uses. Native start is
     * called only when isDetectionRunning() is not 1. Status is checked again afterwards, and the
     * state becomes DETECTING only if native reports 1 and the state was NOT_DETECTING. That
     * transition also triggers processDetectionStart.
     */
    private synchronized void startNativeDetection() {
        log("startNativeDetection()");

        int isDetectionRunning = Zips.isDetectionRunning();

        log("\tProcessing startNativeDetection -- engineState=" + detectionState.engineState);
        log("\tNative value: isDetectionRunning()=" + isDetectionRunning);

        if (isDetectionRunning != 1) {
            log("\tCalling native, since the native says it isn't running.");

            Zips.startDetection();
        } else {
            log("\tNot calling native, since the native says it is running.");
        }

        isDetectionRunning = Zips.isDetectionRunning();

        if (isDetectionRunning == 1 && detectionState.engineState == ZEngineState.NOT_DETECTING) {
            updateDetectionState(null, ZEngineState.DETECTING, null);
        }
    }

    /**
     * Leaves foreground mode first when the configuration runs in foreground; a failure there is
     * logged and the native stop still runs.
     */
    private void stopNativeDetection() {
        try {
            if (ZDetectionInternal.getConfiguration().shouldRunForeground(this)) {
                stopForeground(true);
            }
        } catch (Exception e) {
            ZLog.errorException("Error stopping foreground mode", e);
        }

        log("stopNativeDetection began id:" + ZcloudRunnerService.this);
        Zips.stopDetection();
        log("stopNativeDetection ended id:" + ZcloudRunnerService.this);
    }

    /**
     * Queued with no delay on the handler thread, so it runs after messages already due; it is a
     * plain Runnable, not a GuardedRunnable.
     */
    private void queueStopNativeDetection() {
        log("queueStopNativeDetection()");

        queueRunnable(
                new Runnable() {
                    public void run() {
                        stopNativeDetection();
                    }
                },
                0);
    }

    /**
     * Does nothing when the service has not been created; a poll sent here can still be dropped by
     * the 60-second throttle in handleMessage.
     */
    public static void queueCommandPoll(long delayInMillis) {
        if (instance != null) {
            if (instance.pollHandler != null) {
                log("queueCommandPoll(): delay:" + delayInMillis);

                Message msg = instance.pollHandler.obtainMessage(MSG_POLL_COMMAND_URL);

                if (delayInMillis > 0) {
                    instance.pollHandler.sendMessageDelayed(msg, delayInMillis);
                } else {
                    instance.pollHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Generic form of queueCommandPoll for any message code, with the same no-instance and delay
     * rules.
     */
    public static void queueMsg(int what, long delayInMillis) {
        if (instance != null) {
            if (instance.pollHandler != null) {
                log("queueMsg(" + instance.pollHandler.messageName(what) + "): delay:" + delayInMillis);

                Message msg = instance.pollHandler.obtainMessage(what);

                if (delayInMillis > 0) {
                    instance.pollHandler.sendMessageDelayed(msg, delayInMillis);
                } else {
                    instance.pollHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Catches any Exception from the callback, logs it and stops native detection on the handler
     * thread; Errors are not caught.
     */
    class GuardedRunnable implements Runnable {
        private Callback callback;

        GuardedRunnable(Callback callback) {
            this.callback = callback;
        }

        public final void run() {
            try {
                callback.execute();
            } catch (Exception e) {
                ZLog.errorException("Error in ZCloudRunnerService", e);
                stopNativeDetection();
            }
        }
    }

    /**
     * The runnable travels as the message's obj and runs on the handler thread; with no instance
     * or handler yet it is dropped without being run.
     */
    public static void queueRunnable(
            Runnable run,
            long delayInMillis) {
        if (instance != null) {
            if (instance.pollHandler != null) {
                log("queueRunnable(): " + run.hashCode() + " delay:" + delayInMillis);

                Message msg = instance.pollHandler.obtainMessage(MSG_EXECUTE_RUNNABLE, run);

                if (delayInMillis > 0) {
                    instance.pollHandler.sendMessageDelayed(msg, delayInMillis);
                } else {
                    instance.pollHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Acts only while AUTHENTICATING or NOT_RUNNING, so an established RUNNING session is not
     * logged out here.
     */
    public void cancelLoginAttempt() {
        log("cancelLoginAttempt()");
        log("\tcloudState=" + detectionState.cloudState);

        if (detectionState.cloudState == ZCloudState.AUTHENTICATING
                || detectionState.cloudState == ZCloudState.NOT_RUNNING) {
            loginHandler.logout();
            loginHandler.reset();
            updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.LOGIN_CANCELLED);
            queueSetForeground(false);
        }
    }

    /**
     * Returns the empty string when no channel has been stored.
     */
    public String getCurrentCommunicationChannel() {
        return getPreferences().getString("COMMUNICATION_CHANNEL", "");
    }

    public DetectionState getDetectionState() {
        return detectionState;
    }

    @Override
    public IBinder onBind(Intent intent) {
        ZLog.d("Service bound", "boundTo", this);

        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        log("onCreate()");

        // The instance is set before anything else so the static queue methods can find this
        // service, though they still drop messages until pollHandler exists further down.
        ZcloudRunnerService.instance = this;

        ZDetectionInternal.init(getApplicationContext());

        extractAssets();

        // The config file is processed before the LoginHandler is built, so the appId, tenantId
        // and acceptor values read from it are the ones passed to the handler.
        if (!ConfigFileController.hasLicense()) {
            processConfigFile();
        }

        loginHandler = new LoginHandler(
                new ZCoreUniqueIdCommand().getUniqueDeviceId(getApplicationContext()),
                loginListener,
                getApplicationContext());

        loginHandler.setAppId(ConfigFileController.appId);
        loginHandler.setDefaultTenantId(ConfigFileController.tenantId);
        // Five acceptor sources are given in order: release, staging and development resources,
        // the comm.dat line and the config file's acceptor.
        loginHandler.setAcceptors(getReleaseAcceptor(),
                getStagingAcceptor(),
                getDevelopmentAcceptor(),
                readCommChannelFile(),
                ConfigFileController.acceptor);

        handlerThread = new HandlerThread("ZcloudRunnerService: HandlerThread");

        handlerThread.start();

        pollHandler = new PollHandler(handlerThread.getLooper());

        // Receivers are registered last, after the handler thread exists, because
        // unlockAndWifiReceiver and the locale receiver run service code that depends on it.
        registerReceiver(localeChangedReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        IntentFilter unlockAndWifiFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        unlockAndWifiFilter.addAction(Intent.ACTION_USER_PRESENT);
        unlockAndWifiFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        unlockAndWifiFilter.addAction("android.intent.action.PROXY_CHANGE");
        registerReceiver(unlockAndWifiReceiver, unlockAndWifiFilter);
    }

    @Override
    public void onDestroy() {
        // Login is terminated before the engine stop is queued. quitSafely still delivers messages
        // already due, so the zero-delay stop runs before the looper ends, while delayed messages
        // are dropped.
        super.onDestroy();

        log("ZCLOUD RUNNER SERVICE onDestroy");

        try {
            unregisterReceiver(localeChangedReceiver);
        } catch (Exception e) {
            log(e.toString());
        }
        try {
            unregisterReceiver(unlockAndWifiReceiver);
        } catch (Exception e) {
            log(e.toString());
        }
        new KarmaDetector(getApplicationContext()).removeDecoyNetwork();

        loginHandler.terminate();
        queueStopNativeDetection();

        handlerThread.quitSafely();

        loginHandler.dispose();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand() detectionState=" + detectionState);
        // A login is attempted only while the cloud state is NOT_RUNNING: auto-login takes the
        // normal path, otherwise a stored token is tried; with neither, nothing starts.
        if (detectionState != null) {
            if (detectionState.cloudState == ZCloudState.NOT_RUNNING) {
                if (ZDetectionInternal
                        .getConfiguration().attemptAutoLogin(this)) {
                    log(
                            "\tAutoLogin is enabled and this device as not logged in yet. Queue the auto-login path.");

                    queueNormalLoginPath();
                } else {
                    if (readAuthToken() != null) {
                        log("\tWe have a token from previous login, using it to attempt a login.");

                        loginHandler.loginWithAuthToken(readAuthToken());
                    }
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, which is wanted
        // only when it runs in foreground.
        return ZDetectionInternal.getConfiguration().shouldRunForeground(getApplicationContext()) ? START_STICKY : START_NOT_STICKY;
    }

    /**
     * Resetting and clearing the queue first makes the activation token replace any login already
     * pending; the call is ignored while RUNNING.
     */
    public void queueActivationToken(String token, String id) {
        log("queueActivationToken()");

        if (detectionState.cloudState != ZCloudState.RUNNING) {
            loginHandler.reset();
            loginHandler.clearQueue();
            loginHandler.loginWithActivationToken(id, token);
        }
    }

    public void queueForgotPasswordLoginPath(String username) {
        if (detectionState.cloudState != ZCloudState.RUNNING) {
            loginHandler.passwordReset(username);
        }
    }

    public void queueGoodLoginPath(String token) {
        log("queueGoodLoginPath()");

        if (detectionState.cloudState != ZCloudState.RUNNING) {
            loginHandler.loginForGood(token);
        }
    }

    /**
     * The AAD id is stored as the unique device id and set on the handler before login, so it
     * becomes the id used for this login and later ones.
     */
    public void queueInTuneLoginPath(String email, String aadId, String token) {
        log("queueInTuneLoginPath()");

        if (detectionState.cloudState != ZCloudState.RUNNING) {
            ZCoreUniqueIdCommand.setUniqueDeviceId(this, aadId);

            loginHandler.clearQueue();
            loginHandler.setDeviceId(aadId);
            loginHandler.loginForInTune(email, aadId, token);
        }
    }

    public void queueManualLoginPath(String username, String password, String commChannel) {
        log("queueManualLoginPath()");

        if (detectionState.cloudState != ZCloudState.RUNNING) {
            loginHandler.manualLogin(username, password, commChannel);
        }
    }

    /**
     * Picks one login in priority order: stored token unless the config forces its own login, then
     * config credentials, then device hash. Example: with a stored token and force set, hasLogin
     * decides between config and device-hash login.
     */
    public void queueNormalLoginPath() {
        log("queueNormalLoginPath() cloudState=" + detectionState.cloudState);

        if (detectionState.cloudState != ZCloudState.RUNNING) {
            if (!ConfigFileController.hasLicense()) {
                processConfigFile();
            }

            loginHandler.setAppId(ConfigFileController.appId);
            loginHandler.setDefaultTenantId(ConfigFileController.tenantId);

            String authToken = readAuthToken();

            if (!ConfigFileController.isForce() && !TextUtils.isEmpty(authToken)) {
                log("\tAttempt auth token login.");

                loginHandler.loginWithAuthToken(readAuthToken());
            } else if (ConfigFileController.hasLogin()) {
                log("\tAttempt config login.");

                loginHandler.loginWithConfigFile();
            } else {
                log("\tAttempt device has login.");

                loginHandler.loginWithDeviceHash();
            }
        }
    }

    public void queuePingLoginPath(String acceptor, String accessToken, String provider, String identityToken, String email, String tenantId) {
        log("queuePingLoginPath()");

        if (detectionState.cloudState != ZCloudState.RUNNING) {
            loginHandler.loginWithIamToken(acceptor, accessToken, provider, identityToken, email, tenantId);
        }
    }

    /**
     * The runnable reads the state when it runs, not when it is queued. With isFg true, RUNNING or
     * DETECTING shows the running notification, AUTHENTICATING shows the initializing one, and any
     * other state leaves the foreground unchanged.
     */
    public void queueSetForeground(final boolean isFg) {
        log("queueSetForeground(" + isFg + ")");

        queueRunnable(new GuardedRunnable(new Callback() {
            public void execute() {
                if (isFg) {
                    if (detectionState.cloudState == ZCloudState.RUNNING || detectionState.engineState == ZEngineState.DETECTING) {
                        startForeground(
                                R.id.zdetection_notification_id,
                                ZDetectionInternal.getConfiguration().createZipsRunningNotification(ZcloudRunnerService.this));
                    } else if (
                            detectionState.cloudState
                                    == ZCloudState.AUTHENTICATING) {
                        startForeground(
                                R.id.zdetection_notification_id,
                                ZDetectionInternal.getConfiguration().createZipsInitializingNotification(ZcloudRunnerService.this));
                    }
                } else {
                    stopForeground(true);
                }
            }
        }), 0);
    }

    /**
     * Wrapped in GuardedRunnable, so an exception from the native start stops native detection
     * instead of escaping the handler thread.
     */
    public void queueStartNativeDetection() {
        log("queueStartNativeDetection()");

        queueRunnable(new GuardedRunnable(new Callback() {
            public void execute() {
                startNativeDetection();
            }
        }), 0);
    }

    public void setAuthToken(String token) {
        getPreferences().edit().putString("AUTH_TOKEN", token).apply();
    }

    /**
     * Passes the name to the login handler as its custom acceptor; onInvalidCredentials passes ""
     * here.
     */
    public void setCommunicationChannel(String channelName) {
        log("setCommunicationChannel: " + channelName);

        loginHandler.setCustomAcceptor(channelName);
    }

    /**
     * Re-posts the notification under the same id so its text is rebuilt in the new locale. Unlike
     * queueSetForeground, only the cloud state is checked: RUNNING reposts the running
     * notification, AUTHENTICATING the initializing one.
     */
    private final BroadcastReceiver localeChangedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            log("Locale Changed: update notifications");
            log("\tDetectionState: " + detectionState);

            NotificationManager manager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            DetectionConfiguration config = ZDetectionInternal.getConfiguration();

            if (config == null || manager == null || detectionState == null) {
                return;
            }

            if (config.shouldRunForeground(ZcloudRunnerService.this)) {
                if (detectionState.cloudState == ZCloudState.RUNNING) {
                    Notification notification =
                            ZDetectionInternal.getConfiguration().createZipsRunningNotification(ZcloudRunnerService.this);

                    manager.notify(
                            R.id.zdetection_notification_id,
                            notification);
                } else if (
                        detectionState.cloudState
                                == ZCloudState.AUTHENTICATING) {
                    Notification notification =
                            ZDetectionInternal.getConfiguration().createZipsInitializingNotification(ZcloudRunnerService.this);

                    manager.notify(
                            R.id.zdetection_notification_id,
                            notification);
                }
            }
        }
    };

    /**
     * Convenience form that passes null details.
     */
    public void updateDetectionState(ZCloudState cloudState, ZEngineState engineState,
                                     ZErrorState errorState) {
        updateDetectionState(cloudState, engineState, errorState, null);
    }

    /**
     * Engine transitions record start and stop times, and a start triggers processDetectionStart
     * while the lock is held. Listeners are notified only when equals reports a change, but the
     * field is always replaced.
     */
    public void updateDetectionState(
            ZCloudState cloudState, ZEngineState engineState, ZErrorState errorState, String details) {
        synchronized (this) {
            log("updateDetectionState: " + cloudState + "," + engineState + "," + errorState);

            // Null arguments keep their current values. Example: from RUNNING, NOT_DETECTING,
            // NO_ERROR, the call with null, DETECTING, null gives RUNNING, DETECTING, NO_ERROR,
            // records STAT_DETECTION_START and runs processDetectionStart.
            if (cloudState == null) {
                cloudState = detectionState.cloudState;
            }

            if (engineState == null) {
                engineState = detectionState.engineState;
            }

            if (errorState == null) {
                errorState = detectionState.errorState;
            }

            if (
                    detectionState.engineState == ZEngineState.NOT_DETECTING
                            && engineState == ZEngineState.DETECTING) {
                ZipsStatistics.setStat("STAT_DETECTION_START",
                        System.currentTimeMillis());
                ZipsStatistics.logEvent(ZipsStatistics.BuildType.DEBUG,
                        "Engine DETECTING");

                processDetectionStart();
            } else if (
                    detectionState.engineState == ZEngineState.DETECTING
                            && engineState == ZEngineState.NOT_DETECTING) {
                ZipsStatistics.setStat("STAT_DETECTION_STOP",
                        System.currentTimeMillis());
                ZipsStatistics.logEvent(ZipsStatistics.BuildType.DEBUG,
                        "Engine STOPPED");
            }

            // Details are not carried over like the other fields, so a later call without details
            // replaces the text that onError set with null.
            DetectionState newState = new DetectionState(cloudState, engineState, errorState, details);

            log("updateDetectionState: " + newState);

            if (!detectionState.equals(newState)) {
                // Listeners receive both the old and the new state, and only when they differ.
                ZDetectionInternal.updateDetectionState(detectionState, newState);
            }

            detectionState = newState;
        }
    }
}
