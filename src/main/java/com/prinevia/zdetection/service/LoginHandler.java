/*
 * Runs a device's sign-in against the native Zcloud library on one background HandlerThread, so
 * the caller's thread only builds a request. Each public login method packs its inputs into a
 * Bundle and posts it as a Message whose what is a LoginType ordinal, delayed by a backoff that
 * grows with loginAttempts. The inputs include an acceptor that the caller gives or that
 * calculateAcceptor picks. processMessage then runs the native init once, configures the library
 * through initZcloud, calls the matching login routine and turns its return code into a
 * LoginCallback call. The last bundle and type are kept so retryLogin can repost them, while
 * logout, terminate and reset clear that state or the counter.
 */
package com.prinevia.zdetection.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.prinevia.config.ConfigFileController;
import com.prinevia.config.Version;
import com.prinevia.zdetection.ZcloudInfoFetcher;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;

import java.util.concurrent.TimeUnit;

/**
 * One instance owns one worker thread, and every message runs on it one at a time. Every native
 * Zcloud call made here runs there too, while the public methods only post messages or set fields.
 */
@SuppressWarnings("FieldCanBeLocal")
class LoginHandler {
    /**
     * Bundle keys written by the public login methods and read back by the process methods; the
     * auth token uses the literal "authToken" instead.
     */
    private final String acceptorKey = "acceptor";
    private final String usernameKey = "username";
    private final String passwordKey = "password";
    private final String activationIdKey = "activationId";
    private final String tokenKey = "token";
    private final String emailKey = "email";
    private final String idTokenKey = "id_token";
    private final String accessTokenKey = "access_token";
    private final String providerKey = "provider";
    private final String logoutKey = "logout";
    private final String tenantIdKey = "tenantId";

    /**
     * Acceptor candidates set through setAcceptors; calculateAcceptor picks among them by username
     * suffix, or falls back to the comm.dat value, then the config value, then release or staging
     * by build.
     */
    private String releaseAcceptor;
    private String stagingAcceptor;
    private String devAcceptor;
    private String commDatAcceptor;
    private String configAcceptor;

    /**
     * Copy of the bundle behind the most recent handled login, with loginType as its type.
     * processMessage sets both together, processLogout clears them and retryLogin reposts them.
     */
    private Bundle lastLoginBundle;
    private LoginType loginType;

    private LoginCallback callback;
    private Context context;

    /**
     * Counts login messages handled since the last logout or reset, successes included;
     * loginStartTime marks when the count went from zero to one.
     */
    private int loginAttempts = 0;
    private long loginStartTime = 0;

    /**
     * Left at -1 unless setAppId is called; initZcloud passes it to the native library only when
     * it is positive.
     */
    private int appId = -1;
    private String deviceId;
    /**
     * Last value given to setCustomAcceptor, shown only by toString; calculateAcceptor reads the
     * copy persisted in shared preferences instead.
     */
    private String customAcceptor;
    /**
     * Acceptor of the last successful login, cleared to empty by processLogout.
     */
    private String loggedInAcceptor;
    /**
     * Tenant used when a login bundle has none, which holds for every type but IAM, and for
     * password resets; setDefaultTenantId keeps it non-null.
     */
    private String defaultTenantId = "";

    /**
     * Result of the last login routine; while true, later login messages without the logout flag
     * are skipped.
     */
    private boolean loggedIn = false;
    private boolean initialized = false;

    private Handler handler;
    /**
     * Type of the message being handled, or null between messages; isRetryQueued counts it as
     * queued, so a request of that type made during processing is dropped.
     */
    private LoginType currentType;

    /**
     * Starts the worker thread at once; dispose quits its looper, after which posted messages are
     * no longer delivered.
     */
    LoginHandler(String deviceId, LoginCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
        this.deviceId = deviceId;

        HandlerThread handlerThread = new HandlerThread("zCloudWorkerThread");
        handlerThread.start();

        // using message handler to process the login, this will free the main thread of the application
        // having the login handled at different thread
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                processMessage(msg);
            }
        };
    }

    /**
     * Backoff is based on attempts handled since the last logout or reset, not on the type. Zero
     * attempts gives no delay. Attempts 1 to 11 wait 30 s each, 5.5 minutes in all. Then come 5,
     * 15, 30, 60 and 90 minutes, about 3.4 hours by attempt 16, and then 2 hours each.
     */
    private long getRetryDelay(LoginType type) {
        // Zero means no login has been handled since the last logout or reset, so the first
        // request goes out at once.
        if (loginAttempts > 0) {
            // short timeout for password reset
            if (type == LoginType.PASSWORD_RESET) {
                // A reset request waits 30 s whenever any login attempt has been counted, however
                // many; resets themselves never add to the counter.
                return TimeUnit.SECONDS.toMillis(30);
            }

            // Example: with loginAttempts at 12 the next request waits 5 minutes, and at 20 it
            // waits 2 hours.
            if (loginAttempts >= 1 && loginAttempts <= 11) {
                // 30 seconds
                return TimeUnit.SECONDS.toMillis(30);
            } else if (loginAttempts == 12) {
                // 5 minutes
                return TimeUnit.MINUTES.toMillis(5);
            } else if (loginAttempts == 13) {
                // 15 minutes
                return TimeUnit.MINUTES.toMillis(15);
            } else if (loginAttempts == 14) {
                // 30 minutes
                return TimeUnit.MINUTES.toMillis(30);
            } else if (loginAttempts == 15) {
                // 1 hour
                return TimeUnit.HOURS.toMillis(1);
            } else if (loginAttempts == 16) {
                // 1.5 hours
                return TimeUnit.HOURS.toMillis(1) + TimeUnit.MINUTES.toMillis(30);
            } else {
                // after 16, every 2 hours
                return TimeUnit.HOURS.toMillis(2);
            }
        }

        return 0;
    }

    private void processMessage(Message msg) {
        // Message.what holds a LoginType ordinal, so the enum order must stay in step with every
        // sender.
        LoginType type = LoginType.values()[msg.what];
        currentType = type;

        log("processMessage(" + type + ")");

        // Any exception from the steps below, such as a null username reaching cleanUserName, goes
        // to onError instead of escaping the handler.
        try {
            // Logout, terminate and password reset bypass the loggedIn check, the native init and
            // the attempt counter.
            if (type == LoginType.LOGOUT) {
                processLogout();
            } else if (type == LoginType.TERMINATE) {
                processTerminate();
            } else if (type == LoginType.PASSWORD_RESET) {
                // For this type msg.obj is the username String rather than a Bundle.
                processPasswordReset((String) msg.obj);
            } else {
                // The native layer is set up once per thread run. The local path must be set
                // before init, and processTerminate clears the flag so the next login sets it up
                // again.
                if (!initialized) {
                    String localPath = context.getFilesDir().getAbsolutePath();

                    log("\tCalling the native init().");
                    log("\tsetLocalPath: " + localPath);

                    Zcloud.setLocalPath(localPath);
                    Zcloud.init(ZDetectionInternal.getTrackingId1(), ZDetectionInternal.getTrackingId2());

                    initialized = true;
                }

                // Every other type carries a Bundle built by its public method, or the copy
                // reposted by retryLogin.
                Bundle bundle = (Bundle) msg.obj;
                String acceptor = bundle.getString(acceptorKey);

                // Saves the acceptor, or clears it when empty. The saved value outranks every
                // other source in calculateAcceptor, so later logins follow it.
                setCustomAcceptor(acceptor);

                // Only allow logout if it is specifically asked to...otherwise ignore.
                if (bundle.getBoolean(logoutKey, false) && loggedIn) {
                    log("\tAlready logged in, but the LOGOUT_KEY that says to logout before re-logging in.");
                    processLogout();
                } else if (loggedIn) {
                    log("\tAlready logged in, and the LOGOUT_KEY is not set. Bypass attempt.");
                    currentType = null;
                    return;
                } else {
                    callback.onLoginAttempt(type, acceptor);
                }

                // Reached only when this message goes on to a login; the skipped case above
                // returns before counting.
                loginAttempts++;

                // The first counted attempt stamps the start time, so getLoginElapsedMillis
                // measures from it until logout or reset sets it back to 0.
                if (loginAttempts == 1) {
                    loginStartTime = System.currentTimeMillis();
                }

                // Only IAM bundles carry a tenant id, and a null one given to loginWithIamToken
                // reads back as null here too.
                String tenantId = bundle.getString(tenantIdKey);

                // If the string in the bundle is not set, then go with the default value.
                if (tenantId == null) {
                    tenantId = defaultTenantId;
                }

                // Native settings are pushed before each login so the acceptor, tenant and
                // connection state match this request.
                initZcloud(acceptor, tenantId);

                // A copy kept for retryLogin, which repeats this login with the same acceptor and
                // credentials.
                lastLoginBundle = (Bundle) bundle.clone();

                loginType = type;

                // Each routine returns true only when its result maps to onLoginSuccess; the
                // callback for the outcome has already run by then.
                if (type == LoginType.AUTH_TOKEN) {
                    loggedIn = processAuthTokenLogin(bundle);
                } else if (type == LoginType.CONFIG) {
                    loggedIn = processConfigFileLogin(bundle);
                } else if (type == LoginType.AUTO_HASH) {
                    loggedIn = processDeviceHashLogin();
                } else if (type == LoginType.MANUAL) {
                    loggedIn = processManualLogin(bundle);
                } else if (type == LoginType.GOOD_TOKEN) {
                    loggedIn = processGoodTokenLogin(bundle);
                } else if (type == LoginType.INTUNE_TOKEN) {
                    loggedIn = processInTuneLogin(bundle);
                } else if (type == LoginType.IAM_TOKEN) {
                    loggedIn = processIamTokenLogin(bundle);
                } else if (type == LoginType.ACTIVATION_TOKEN) {
                    loggedIn = processActivationTokenLogin(bundle);
                }

                if (loggedIn) {
                    loggedInAcceptor = acceptor;
                }
            }
        } catch (Exception e) {
            callback.onError(e);
        }

        currentType = null;
    }

    /**
     * The username key holds the device id given to loginForInTune, while the email only labels
     * the callback.
     */
    private boolean processInTuneLogin(Bundle bundle) {
        log("processLoginWithInTune()");

        String token = bundle.getString(tokenKey);
        String email = bundle.getString(emailKey);
        String username = bundle.getString(usernameKey);

        String returnCode = Zcloud.loginWithInTune(username, token);

        log("\tuser=" + username);
        log("\temail=" + email);
        log("\ttoken=" + redact(token));
        log("\treturnCode=" + redact(returnCode));

        return notifyLoginTokenResult(LoginType.INTUNE_TOKEN, returnCode, email);
    }

    /**
     * Maps the integer result of the auth-token login. Any code other than 0, -1, -2 and -3
     * reaches no callback and returns false. processAuthTokenLogin passes its own token as
     * zappCode.
     */
    private boolean notifyLoginCodeResult(LoginType type, int returnCode, String zappCode, String email) {
        log("notifyLoginCodeResult(" + type + ") username=" + email + " resultCode=" + returnCode);
        // Cleared before the callback so that a login of the same type requested from inside it is
        // not treated as already queued.
        currentType = null;

        // -2 is the error code for server not responding
        if (returnCode == -2) {
            callback.onServerUnreachable(type);
        }
        // -1 is the error code for invalid credentials
        else if (returnCode == -1) {
            callback.onInvalidCredentials(type);
        } else if (returnCode == -3) {
            callback.onAccountLocked(type);
        }
        // 0 is the code returned when the token is fresh valid
        else if (returnCode == 0) {
            callback.onLoginSuccess(type, zappCode, email);
            return true;
        }

        return false;
    }

    /**
     * Example: "-3" for MANUAL calls onAccountLocked and returns false, while "-3" for AUTO_HASH
     * calls onInvalidCredentials. Any other non-blank string counts as success and is passed on as
     * zappCode.
     */
    private boolean notifyLoginTokenResult(LoginType type, String returnToken, String email) {
        log("notifyLoginTokenResult(" + type + ") username=" + email + " returnToken=" + redact(returnToken));

        currentType = null;

        // -2 is the error code for server not responding
        if (returnToken == null || returnToken.equals("-2") || returnToken.trim().equals("")) {
            callback.onServerUnreachable(type);
        }
        // -1 is the error code for invalid credentials
        else if (returnToken.equals("-1")) {
            callback.onInvalidCredentials(type);
        }
        // -3 is the error code for a locked account.
        else if (returnToken.equals("-3")) {
            // An auto hash login reports a locked account as invalid credentials.
            if (type == LoginType.AUTO_HASH) {
                callback.onInvalidCredentials(type);
            } else {
                callback.onAccountLocked(type);
            }
        } else {
            callback.onLoginSuccess(type, returnToken, email);
            return true;
        }

        return false;
    }

    /**
     * Called before every login and password reset, and reads the connection state fresh each
     * time. Device id, app id and default tenant changes therefore apply to the next message
     * processed, including ones already queued.
     */
    private void initZcloud(String acceptor, String tenantId) {
        int connectionStateType = ZcloudInfoFetcher.getConnectionStateType(context);

        log("initZcloudNative:");
        log("\tsetSecureCommunicationChannel: " + acceptor);
        log("\tsetUniqueDeviceId: " + deviceId);
        log("\tsetConnectionState: " + connectionStateType);
        log("\tsetDefaultTenantId: " + tenantId);

        Zcloud.setTenantId(tenantId);

        // While appId is still -1 or 0, setApp is skipped.
        if (appId > 0) {
            log("\tsetApp: " + appId);
            Zcloud.setApp(appId);
        }

        Zcloud.setSecureCommunicationChannel(acceptor, "zKey");
        Zcloud.setUniqueDeviceId(deviceId);
        Zcloud.setVerboseLevel(Version.LOG_LEVEL);
        Zcloud.setVersion(
                "4",
                "2.1",
                "Multi",
                "5095");
        Zcloud.setConnectionState(connectionStateType);
    }

    /**
     * The email argument is a fixed label because this login carries no email.
     */
    private boolean processGoodTokenLogin(Bundle bundle) {
        log("processLoginWithGood()");

        String token = bundle.getString(tokenKey);

        String returnCode = Zcloud.loginForGood(token);

        log("\ttoken=" + redact(token));
        log("\treturnCode=" + redact(returnCode));

        return notifyLoginTokenResult(LoginType.GOOD_TOKEN, returnCode, "LoginForGood");
    }

    /**
     * True when a message of this type is waiting or being handled now. The public methods use it
     * to drop duplicates, so a second manualLogin with other credentials while one is pending is
     * ignored.
     */
    private boolean isRetryQueued(LoginType type) {
        return handler.hasMessages(type.ordinal()) || type == currentType;
    }

    private boolean processIamTokenLogin(Bundle bundle) {
        log("processIamTokenLogin()");

        String email = bundle.getString(emailKey);
        String accessToken = bundle.getString(accessTokenKey);
        String provider = bundle.getString(providerKey);
        String identityToken = bundle.getString(idTokenKey);

        log("\tiamAccessToken:" + redact(accessToken));
        log("\tiamProvider: " + provider);
        log("\tiamIdentityToken: " + redact(identityToken));
        log("\tiamEmail:" + email);

        String returnCode = Zcloud.loginWithIam(accessToken, provider, identityToken, email);

        return notifyLoginTokenResult(LoginType.IAM_TOKEN, returnCode, email);
    }

    /**
     * The suffix that chose the acceptor in manualLogin is stripped before the name is sent, e.g.
     * "ann@dev" goes out as "ann".
     */
    private boolean processManualLogin(Bundle bundle) {
        log("processManualLogin()");

        String username = bundle.getString(usernameKey);
        String password = bundle.getString(passwordKey);

        String cleanUsername = cleanUserName(username);
        String returnCode = Zcloud.login(cleanUsername, password);

        return notifyLoginTokenResult(LoginType.MANUAL, returnCode, cleanUsername);
    }

    /**
     * On success the token itself, not a server string, reaches onLoginSuccess, with an empty
     * email.
     */
    private boolean processAuthTokenLogin(Bundle bundle) {
        log("processAuthTokenLogin()");

        String token = bundle.getString("authToken");
        int returnCode = Zcloud.login(token);

        log("\ttoken=" + redact(token));
        log("\treturnCode=" + returnCode);

        return notifyLoginCodeResult(LoginType.AUTH_TOKEN, returnCode, token, "");
    }

    /**
     * The activation id is read from the bundle, and the email is the fixed label "PRE-SET".
     */
    private boolean processActivationTokenLogin(Bundle bundle) {
        log("processLoginWithActivationToken()");

        String token = bundle.getString(activationIdKey);
        log("\tUsing the [activationId]: " + redact(token));

        String returnCode = Zcloud.loginWithActivationId(token);
        return notifyLoginTokenResult(LoginType.ACTIVATION_TOKEN, returnCode, "PRE-SET");
    }

    private static void log(String msg) {
        ZLog.i("LoginHandler: " + msg);
    }

    // Keeps credentials out of the log while still showing whether one was given.
    private static String redact(String value) {
        return TextUtils.isEmpty(value) ? value : "***";
    }

    /**
     * A non-empty username wins over the activation id. With both empty no native call is made,
     * and the null code is reported as server unreachable.
     */
    private boolean processConfigFileLogin(Bundle bundle) {
        log("processLoginWithConfigFile()");

        String username = bundle.getString(usernameKey);
        String password = bundle.getString(passwordKey);
        String activationId = bundle.getString(activationIdKey);

        String returnCode = null;
        if (!TextUtils.isEmpty(username)) {
            String cleanUsername = cleanUserName(username);

            log("\tUsing the [user/pass] from the ConfigFile: " + cleanUsername);

            returnCode = Zcloud.login(cleanUsername, password);
        } else if (!TextUtils.isEmpty(activationId)) {
            log("\tUsing the [activationId] from the ConfigFile: " + redact(activationId));

            returnCode = Zcloud.loginWithActivationId(activationId);
        }

        return notifyLoginTokenResult(LoginType.CONFIG, returnCode, "PRE-SET");
    }

    /**
     * Checks the same four suffixes that cleanUserName strips; a null or empty name never matches.
     */
    private boolean hasEnvironmentSuffix(String username) {
        return !TextUtils.isEmpty(username) && (username.endsWith("@dev")
                || username.endsWith("@live")
                || username.endsWith("@test")
                || username.endsWith("@bad"));
    }

    /**
     * Sources in order: the saved preference, the username suffix, the comm.dat value, the config
     * value, then release or staging by build. Example: with nothing saved, "ann@test" gives
     * stagingAcceptor, and "ann" with only configAcceptor set gives configAcceptor. A suffix match
     * returns the field directly and skips the final fallback.
     */
    private String calculateAcceptor(String username) {
        log("calculateAcceptor(" + username + ")");

        String acceptor = "";

        // check to see if we have one saved in the preferences first.
        String acceptorSaved = context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).getString("COMMUNICATION_CHANNEL", "");

        // check to see if we have one saved
        if (!TextUtils.isEmpty(acceptorSaved)) {
            acceptor = acceptorSaved;
            log("\tUsing the saved acceptor value:" + acceptor);
        } else {
            // First check for the dev/live/test/bad suffix
            if (hasEnvironmentSuffix(username)) {
                if (username.endsWith("@dev")) {
                    return devAcceptor;
                } else if (username.endsWith("@live")) {
                    return releaseAcceptor;
                } else if (username.endsWith("@test")) {
                    return stagingAcceptor;
                } else if (username.endsWith("@bad")) {
                    return "https://badurlstufftown.com/srx";
                }
            } else {
                // if we made it this far, we did not see a suffix, so check the other sources
                // check to see if we have one saved in comm.dat and if so, use that to authenticate with.
                if (!TextUtils.isEmpty(commDatAcceptor)) {
                    acceptor = commDatAcceptor;
                    log("\tUsing the value in the comm.dat: " + acceptor);
                }
                // if we still dont have an acceptor, lets check to see if we have a config, that will identify
                // which acceptor to talk to
                else if (!TextUtils.isEmpty(configAcceptor)) {
                    acceptor = configAcceptor;
                    log("\tUsing the value in the config: " + acceptor);
                }
            }

            // If we have made it this far, that means we DONT have environment suffix, we DONT have an already saved acceptor,
            // we DONT one in the comm.dat, and we DONT one in the config, so lets just use the default acceptor,
            // based on  whether or not this is a live or dev ver.
            if (TextUtils.isEmpty(acceptor)) {
                if (Version.IS_RELEASE_VER) {
                    acceptor = releaseAcceptor;
                    log("\tUsing the release acceptor: " + acceptor);
                } else {
                    acceptor = stagingAcceptor;
                    log("\tUsing the staging acceptor: " + acceptor);
                }
            }
        }

        return acceptor;
    }

    /**
     * Picks its own acceptor from the username and uses the default tenant, and it neither counts
     * as a login attempt nor changes loggedIn. Any code other than 0, -1 and -3 is reported as
     * server unreachable.
     */
    private void processPasswordReset(String username) {
        log("processPasswordReset()");

        String acceptor = calculateAcceptor(username);
        callback.onLoginAttempt(LoginType.PASSWORD_RESET, acceptor);
        initZcloud(acceptor, defaultTenantId);

        int returnCode = Zcloud.resetPassword(username);

        log("\tusername=" + username);
        log("\treturnCode=" + returnCode);

        if (returnCode == 0) {
            callback.onPasswordResetSuccess();
        } else if (returnCode == -1) {
            callback.onInvalidCredentials(LoginType.PASSWORD_RESET);
        } else if (returnCode == -3) {
            callback.onAccountLocked(LoginType.PASSWORD_RESET);
        } else {
            callback.onServerUnreachable(LoginType.PASSWORD_RESET);
        }
    }

    /**
     * Strips at most one suffix, checked in the order shown; a null username throws here.
     */
    private String cleanUserName(String username) {
        String cleanUsername = username;

        if (username.endsWith("@test")) {
            cleanUsername = username.substring(0, username.length() - "@test".length());
        } else if (username.endsWith("@dev")) {
            cleanUsername = username.substring(0, username.length() - "@dev".length());
        } else if (username.endsWith("@live")) {
            cleanUsername = username.substring(0, username.length() - "@live".length());
        } else if (username.endsWith("@bad")) {
            cleanUsername = username.substring(0, username.length() - "@bad".length());
        }

        log("\tcleanUserName(" + username + "): " + cleanUsername);

        return cleanUsername;
    }

    /**
     * Logs out, shuts the native library down and clears initialized, so the next login message
     * runs setLocalPath and init again.
     */
    private void processTerminate() {
        log("processTerminate()");

        processLogout();

        Zcloud.terminate();
        initialized = false;
    }

    /**
     * Clears every piece of state needed for a retry. retryLogin then returns false, and the next
     * login starts with no backoff delay.
     */
    private void processLogout() {
        log("processLogout()");

        Zcloud.logout();

        loggedIn = false;

        // AUTO_HASH is the resting type; retryLogin does not use it while lastLoginBundle is null.
        loginType = LoginType.AUTO_HASH;
        lastLoginBundle = null;
        loggedInAcceptor = "";

        loginAttempts = 0;
        loginStartTime = 0;
    }

    /**
     * Calls the two-argument login with empty strings, and reports the result under AUTO_HASH,
     * where a locked account shows as invalid credentials.
     */
    private boolean processDeviceHashLogin() {
        log("processLoginWithDeviceHash()");

        String returnCode = Zcloud.login("", "");

        log("\treturnCode=" + redact(returnCode));
        return notifyLoginTokenResult(LoginType.AUTO_HASH, returnCode, "AUTO");
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Takes effect at the next initZcloud, queued messages included.
     */
    void setAppId(int id) {
        log("setAppId: " + id);

        appId = id;
    }

    /**
     * Read by initZcloud when each message runs, so it also applies to requests already queued.
     */
    void setDeviceId(String id) {
        log("setDeviceId(" + id + ")");

        deviceId = id;
    }

    /**
     * The caller's acceptor is used as given, even when empty, and processMessage then removes the
     * saved acceptor for an empty one.
     */
    void loginWithActivationToken(String acceptor, String token) {
        log("loginWithActivitationToken: token=" + redact(token));
        log("\tLogin Attempts: " + loginAttempts);
        log("\tRetry Already Queued: " + isRetryQueued(LoginType.ACTIVATION_TOKEN));

        if (!isRetryQueued(LoginType.ACTIVATION_TOKEN)) {
            Bundle bundle = new Bundle();
            bundle.putString(acceptorKey, acceptor);
            bundle.putString(activationIdKey, token);

            Message msg = handler.obtainMessage(LoginType.ACTIVATION_TOKEN.ordinal(), bundle);
            long delay = getRetryDelay(LoginType.ACTIVATION_TOKEN);

            log("\tdelay: " + delay);
            handler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Here deviceId is the argument, stored under the username key; it is not the field that
     * initZcloud sends.
     */
    void loginForInTune(String email, String deviceId, String token) {
        log("loginForInTune: email=" + email + " deviceId=" + deviceId);
        log("\tLogin Attempts: " + loginAttempts);
        log("\tRetry Already Queued: " + isRetryQueued(LoginType.INTUNE_TOKEN));

        if (!isRetryQueued(LoginType.INTUNE_TOKEN)) {
            Bundle bundle = new Bundle();
            bundle.putString(acceptorKey, calculateAcceptor(""));
            bundle.putString(usernameKey, deviceId);
            bundle.putString(emailKey, email);
            bundle.putString(tokenKey, token);

            Message msg = handler.obtainMessage(LoginType.INTUNE_TOKEN.ordinal(), bundle);
            long delay = getRetryDelay(LoginType.INTUNE_TOKEN);

            log("\tdelay: " + delay);
            handler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Read only when calculateAcceptor runs, which is at request time in the public methods and in
     * processPasswordReset, so it must be called before those.
     */
    void setAcceptors(String prodAcceptor, String stageAcceptor, String devAcceptor, String commDatAcceptor, String configAcceptor) {
        this.releaseAcceptor = prodAcceptor;
        this.stagingAcceptor = stageAcceptor;
        this.devAcceptor = devAcceptor;
        this.commDatAcceptor = commDatAcceptor;
        this.configAcceptor = configAcceptor;
    }

    /**
     * The only login whose bundle carries a tenant id; the acceptor is used as given.
     */
    void loginWithIamToken(String acceptor, String iamAccessToken, String provider, String identityToken, String email, String tenantId) {
        log("iamTokenLogin: username=" + email);
        log("\tLogin Attempts: " + loginAttempts);
        log("\tRetry Already Queued: " + isRetryQueued(LoginType.IAM_TOKEN));

        if (!isRetryQueued(LoginType.IAM_TOKEN)) {
            Bundle bundle = new Bundle();
            bundle.putString(acceptorKey, acceptor);
            bundle.putString(accessTokenKey, iamAccessToken);
            bundle.putString(idTokenKey, identityToken);
            bundle.putString(providerKey, provider);
            bundle.putString(emailKey, email);
            bundle.putString(tenantIdKey, tenantId);

            Message msg = handler.obtainMessage(LoginType.IAM_TOKEN.ordinal(), bundle);
            long delay = getRetryDelay(LoginType.IAM_TOKEN);

            log("\tdelay: " + delay);
            handler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Drops pending messages before quitting, so nothing queued runs afterwards; a message already
     * being handled still finishes.
     */
    void dispose() {
        log("dispose()");

        clearQueue();
        handler.getLooper().quit();
    }

    /**
     * Runs on the worker thread for each login message, and can also be called directly. apply
     * writes the preference in the background, but the in-memory preferences show the change at
     * once, so the next calculateAcceptor sees it.
     */
    void setCustomAcceptor(String acceptor) {
        log("setCustomAcceptor: " + acceptor);
        this.customAcceptor = acceptor;

        if (!TextUtils.isEmpty(acceptor)) {
            context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).edit().
                    putString("COMMUNICATION_CHANNEL", customAcceptor).apply();

            ZipsStatistics.setStat("STAT_CURRENT_ACCEPTOR", acceptor);
        } else {
            context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).edit().
                    remove("COMMUNICATION_CHANNEL").apply();

            ZipsStatistics.setStat("STAT_CURRENT_ACCEPTOR", "");
        }
    }

    /**
     * A non-empty explicit acceptor wins. Otherwise the username, suffix included, picks one, and
     * processManualLogin strips the suffix later.
     */
    void manualLogin(String username, String password, String acceptor) {
        log("manualLogin: username=" + username);
        log("\tLogin Attempts: " + loginAttempts);
        log("\tRetry Already Queued: " + isRetryQueued(LoginType.MANUAL));
        log("\tExplicit Acceptor: " + acceptor);

        if (!isRetryQueued(LoginType.MANUAL)) {
            Bundle bundle = new Bundle();

            if (!TextUtils.isEmpty(acceptor)) {
                bundle.putString(acceptorKey, acceptor);
            } else {
                bundle.putString(acceptorKey, calculateAcceptor(username));
            }

            bundle.putString(usernameKey, username);
            bundle.putString(passwordKey, password);

            Message msg = handler.obtainMessage(LoginType.MANUAL.ordinal(), bundle);
            long delay = getRetryDelay(LoginType.MANUAL);

            log("\tdelay: " + delay);
            handler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Posted with no delay and without clearing the queue, unlike logout.
     */
    void terminate() {
        log("terminate()");

        // A TERMINATE that is already pending is not checked for, so two calls post two messages.
        handler.sendEmptyMessage(LoginType.TERMINATE.ordinal());
    }

    void setDefaultTenantId(String tenantId) {
        log("setDefaultTenantId: " + tenantId);
        // A null tenant becomes empty, so the bundle fallback in processMessage never passes null
        // to setTenantId.
        this.defaultTenantId = tenantId == null ? "" : tenantId;
    }

    /**
     * Example: started at t and read at t + 90000 ms gives 90000. It gives 0 when no attempt has
     * been counted since the last logout or reset.
     */
    long getLoginElapsedMillis() {
        return loginStartTime > 0 ? System.currentTimeMillis() - loginStartTime : 0;
    }

    /**
     * The acceptor comes from calculateAcceptor with an empty name, so no suffix can apply.
     */
    void loginForGood(String token) {
        log("loginForGood: username" + redact(token));
        log("\tLogin Attempts: " + loginAttempts);
        log("\tRetry Already Queued: " + isRetryQueued(LoginType.GOOD_TOKEN));

        if (!isRetryQueued(LoginType.GOOD_TOKEN)) {
            Bundle bundle = new Bundle();
            bundle.putString(acceptorKey, calculateAcceptor(""));
            bundle.putString(tokenKey, token);

            Message msg = handler.obtainMessage(LoginType.GOOD_TOKEN.ordinal(), bundle);
            long delay = getRetryDelay(LoginType.GOOD_TOKEN);

            log("\tdelay: " + delay);
            handler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Restarts the backoff without logging out. The stored bundle and login type are kept for
     * retryLogin.
     */
    void reset() {
        log("reset()");
        loginAttempts = 0;
        loginStartTime = 0;
    }

    /**
     * The username goes as msg.obj with no bundle, and the delay uses the current login attempt
     * count.
     */
    void passwordReset(String username) {
        log("passwordReset: username" + username);
        log("\tLogin Attempts: " + loginAttempts);
        log("\tRetry Already Queued: " + isRetryQueued(LoginType.PASSWORD_RESET));

        if (!isRetryQueued(LoginType.PASSWORD_RESET)) {
            Message msg = handler.obtainMessage(LoginType.PASSWORD_RESET.ordinal(), username);
            long delay = getRetryDelay(LoginType.PASSWORD_RESET);

            log("\tdelay: " + delay);
            handler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Removes pending messages of every type but not the one being handled, so isRetryQueued still
     * reports that type until it finishes.
     */
    void clearQueue() {
        log("clearQueue()");

        for (LoginType type : LoginType.values()) {
            handler.removeMessages(type.ordinal());
        }
    }

    /**
     * The token is stored under the literal key "authToken", which processAuthTokenLogin reads
     * back.
     */
    void loginWithAuthToken(String token) {
        log("loginWithAuthToken: token" + redact(token));
        log("\tLogin Attempts: " + loginAttempts);
        log("\tRetry Already Queued: " + isRetryQueued(LoginType.AUTH_TOKEN));

        if (!isRetryQueued(LoginType.AUTH_TOKEN)) {
            Bundle bundle = new Bundle();
            bundle.putString(acceptorKey, calculateAcceptor(""));
            bundle.putString("authToken", token);

            Message msg = handler.obtainMessage(LoginType.AUTH_TOKEN.ordinal(), bundle);
            long delay = getRetryDelay(LoginType.AUTH_TOKEN);

            log("\tdelay: " + delay);
            handler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Ignored while a logout is pending or running. Otherwise pending logins and retries are
     * dropped first, so none runs after the logout.
     */
    void logout() {
        log("logout()");

        if (!isRetryQueued(LoginType.LOGOUT)) {
            clearQueue();
            handler.sendEmptyMessage(LoginType.LOGOUT.ordinal());
        }
    }

    /**
     * Reposts the last login with a delay from the current attempt count, e.g. 30 s after the
     * third attempt or 15 minutes after the thirteenth. It returns false and posts nothing when no
     * login has been handled since the last logout. Unlike the public login methods, it posts even
     * when a message of that type is already queued.
     */
    boolean retryLogin() {
        boolean retryRequested = false;

        log("retryLogin():");
        log("\ttype=" + loginType);

        if (lastLoginBundle != null) {
            long delay = getRetryDelay(loginType);
            ZipsStatistics.logEvent(ZipsStatistics.BuildType.RELEASE, "Retrying in " + TimeUnit.MILLISECONDS.toSeconds(getLoginElapsedMillis()) + " seconds.");

            log("\tdelay (" + TimeUnit.MILLISECONDS.toSeconds(delay) + ") seconds. Been trying for (" +
                    TimeUnit.MILLISECONDS.toMinutes(getLoginElapsedMillis()) + ") minutes");

            // The stored copy is passed as is; processMessage clones it again before keeping it.
            Message msg = handler.obtainMessage(loginType.ordinal(), lastLoginBundle);
            handler.sendMessageDelayed(msg, delay);

            retryRequested = true;
        } else {
            log("\tThere is no value for lastLoginBundle.");
        }

        return retryRequested;
    }

    /**
     * The username, password and activation id are read from ConfigFileController when this is
     * called, not when the message runs.
     */
    void loginWithConfigFile() {
        log("loginWithConfigFile: hasLogin=" + ConfigFileController.hasLogin());
        log("\tLogin Attempts: " + loginAttempts);
        log("\tRetry Already Queued: " + isRetryQueued(LoginType.CONFIG));

        if (!isRetryQueued(LoginType.CONFIG)) {
            Bundle bundle = new Bundle();
            bundle.putString(acceptorKey, calculateAcceptor(ConfigFileController.username));
            bundle.putString(usernameKey, ConfigFileController.username);
            bundle.putString(passwordKey, ConfigFileController.password);
            bundle.putString(activationIdKey, ConfigFileController.activationId);

            Message msg = handler.obtainMessage(LoginType.CONFIG.ordinal(), bundle);
            long delay = getRetryDelay(LoginType.CONFIG);

            log("\tdelay: " + delay);
            handler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * The bundle holds only an acceptor, chosen with an empty name.
     */
    void loginWithDeviceHash() {
        log("loginWithDeviceHash: ");
        log("\tLogin Attempts: " + loginAttempts);
        log("\tRetry Already Queued: " + isRetryQueued(LoginType.AUTO_HASH));

        if (!isRetryQueued(LoginType.AUTO_HASH)) {
            Bundle bundle = new Bundle();
            bundle.putString(acceptorKey, calculateAcceptor(""));

            Message msg = handler.obtainMessage(LoginType.AUTO_HASH.ordinal(), bundle);
            long delay = getRetryDelay(LoginType.AUTO_HASH);

            log("\tdelay: " + delay);
            handler.sendMessageDelayed(msg, delay);
        }
    }

    @Override
    public String toString() {
        return "LoginHandler: " +
                "initialize=" + initialized + " " +
                "loggedInAcceptor=" + loggedInAcceptor + " " +
                "zCloudAcceptor=" + customAcceptor;
    }

    /**
     * The ordinals double as Message.what codes, and clearQueue removes every constant's
     * messages.
     */
    enum LoginType {
        TERMINATE,
        LOGOUT,
        AUTH_TOKEN,
        CONFIG,
        AUTO_HASH,
        MANUAL,
        /**
         * Posts a String instead of a Bundle and never adds to the attempt counter.
         */
        PASSWORD_RESET,
        INTUNE_TOKEN,
        GOOD_TOKEN,
        IAM_TOKEN,
        ACTIVATION_TOKEN
    }

    /**
     * Its methods are called on the worker thread, so an implementation that touches the UI must
     * pass work to the main thread.
     */
    interface LoginCallback {
        void onLoginAttempt(LoginType type, String acceptor);

        void onInvalidCredentials(LoginType type);

        void onAccountLocked(LoginType type);

        void onServerUnreachable(LoginType type);

        /**
         * zappCode is the returned string for most types and the caller's token for AUTH_TOKEN.
         * For config, Good, activation and device hash logins, email is a fixed label.
         */
        void onLoginSuccess(LoginType type, String zappCode, String email);

        void onError(Exception e);

        void onPasswordResetSuccess();
    }
}
