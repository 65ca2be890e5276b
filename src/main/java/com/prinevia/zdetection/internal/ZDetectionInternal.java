/*
 * Static facade that holds the detection service, its threat listeners and its malware scans for
 * the whole process. Many public entry points call init first. Under a single lock, init applies
 * any non-default configuration. On the first call, or the first call after stopAllDetection, it
 * also stores the context, starts ZcloudRunnerService and records the current Wi-Fi network.
 * Login, foreground and native-detection requests are then queued on the bound service through
 * ServiceHelper. Threats passed to notifyNewThreat fan out through the CallbackFilter list, state
 * changes go to the state callbacks, and scan callbacks record start and finish times in
 * ZipsStatistics.
 */
package com.prinevia.zdetection.internal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.prinevia.config.ConfigFileController;
import com.prinevia.zdetection.SupportedFeatures;
import com.prinevia.zdetection.ZcloudInfoFetcher;
import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.DetectionStateCallback;
import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ThreatCallback;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ScanType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.api.v1.malware.MaliciousAppInfo;
import com.prinevia.zdetection.api.v1.malware.MalwareScanCallback;
import com.prinevia.zdetection.api.v1.malware.MalwareScanController;
import com.prinevia.zdetection.db.ThreatUtils;
import com.prinevia.zdetection.internal.internalevent.UpdateCloudUrls;
import com.prinevia.zdetection.internal.internalevent.ZCoreUniqueIdCommand;
import com.prinevia.zdetection.scan.MalwareScanner;
import com.prinevia.zdetection.scan.MalwareScanner.ScanEngine;
import com.prinevia.zdetection.scan.MalwareScanner.ScanSession;
import com.prinevia.zdetection.scan.MalwareScanner.ScanTarget;
import com.prinevia.zdetection.service.ServiceHelper;
import com.prinevia.zdetection.service.ZcloudRunnable;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zdetection.utils.ZipsStatistics.BuildType;
import com.prinevia.zdetection.vulntests.WifiTracker;
import com.prinevia.zips.Zips;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ZDetectionInternal {

  /**
   * State listeners are kept without a duplicate check, so a callback added twice is notified
   * twice, and removeDetectionStateCallback drops only one of its entries.
   */
  private static final List<DetectionStateCallback> detectionStateCallbacks = new ArrayList<DetectionStateCallback>();
  
  /**
   * Monitor taken around the callback lists, the context, the configuration and the started flag;
   * Java monitors are reentrant, so methods that hold it may still call init, which takes it
   * again.
   */
  private static final Object lock = new Object();
  /**
   * Threat listeners, with at most one filter per callback object, because every startDetection
   * variant checks hasCallback before adding.
   */
  private static final List<CallbackFilter> callbackFilters =
      new ArrayList<CallbackFilter>();
  /**
   * Stays null until the first init after start or restart; isAppBlackListed and isAppWhiteListed
   * check for that before calling init.
   */
  private static Context appContext = null;
  /**
   * Starts as the default; applyConfiguration replaces it only while it is still the default, so
   * the first custom configuration stays in effect.
   */
  private static DetectionConfiguration configuration = new DefaultDetectionConfiguration();
  /**
   * Last state pushed through updateDetectionState; it starts as not running, so isLoggedIn is
   * false until a RUNNING cloud state arrives.
   */
  private static DetectionState detectionState = new DetectionState(
      ZCloudState.NOT_RUNNING, ZEngineState.NOT_DETECTING, ZErrorState.NO_ERROR);
  /**
   * Set at the end of the first init and cleared by stopAllDetection; it gates the one-time
   * service start.
   */
  private static boolean started = false;

  private static String trackingId1;
  private static String trackingId2;


  /**
   * Pairs a threat callback with an optional minimum severity or exact threat type; a null field
   * lets that criterion pass every threat.
   */
  static class CallbackFilter {
    ThreatSeverity severity = null;
    ThreatType threatType = null;
    final ThreatCallback callback;

    /**
     * Rejects a null callback so that notifyNewThreat can call it without a check.
     */
    private CallbackFilter(ThreatCallback callback) {
      if (callback == null) {
        throw new NullPointerException();
      }
      this.callback = callback;
    }

    private static CallbackFilter forType(ThreatCallback callback, ThreatType type) {
      CallbackFilter filter = new CallbackFilter(callback);
      filter.threatType = type;
      return filter;
    }

    private static CallbackFilter forSeverity(ThreatCallback callback, ThreatSeverity severity) {
      CallbackFilter filter = new CallbackFilter(callback);
      filter.severity = severity;
      return filter;
    }

    /**
     * Severity is compared by enum ordinal: a filter whose severity has ordinal 1 passes threats
     * of ordinal 1 or 2 and rejects ordinal 0. The type test matches the threat's internal ID
     * against the type's value, and both tests must hold.
     */
    boolean allows(Threat threat) {
      return (severity == null || threat.getThreatSeverity().ordinal() >= severity
          .ordinal()) && (threatType == null || threat.getThreatInternalID() == threatType.getValue());
    }
  }

  /**
   * Controller of the scan started by startMalwareScanAsync; its callbacks reset it to null on
   * completion or error, and init uses it to choose the STAT_MALWARE_START value.
   */
  private static MalwareScanController malwareScan;

  /**
   * Installs newConfiguration only if the current configuration is null or the default and the new
   * one is non-null and not the default. When the cloud state is already RUNNING, it reapplies the
   * foreground setting through setForeground. That call's own init comes back here but changes
   * nothing, because the configuration is no longer the default.
   */
  private static void applyConfiguration(DetectionConfiguration newConfiguration){
    if(configuration instanceof DefaultDetectionConfiguration || configuration == null){
      if(newConfiguration != null && !(newConfiguration instanceof DefaultDetectionConfiguration)){
        log("setupDetectionConfiguration: " + (newConfiguration != null ? newConfiguration.getClass() : "null"));
        log("\tPrevious configuration was Default.");
        configuration = newConfiguration;
        if(getAppContext() != null &&
                detectionState != null &&
                detectionState.cloudState == ZCloudState.RUNNING) {
          setForeground(getAppContext(), configuration.shouldRunForeground(getAppContext()));
        }
      }
    }
  }

  /**
   * Matches by reference; callers already hold the lock.
   */
  private static boolean hasCallback(ThreatCallback callback) {
    for (CallbackFilter filter : callbackFilters) {
      if (filter.callback == callback) {
        return true;
      }
    }
    return false;
  }

  /**
   * With immediate set, the callback receives the current state as both the old and the new state
   * before this method returns.
   */
  public static void addDetectionStateCallback(DetectionStateCallback callback, boolean immediate) {
    synchronized (lock) {
      log("addDetectionStateCallback(" + callback + ")");
      detectionStateCallbacks.add(callback);
      if (immediate)
        callback.onStateChanged(detectionState, detectionState);
    }
  }

  private static void log(String msg) {
    ZLog.i("ZDetectionInternal: " + msg);
  }

  /**
   * init runs first so that the service is started before ServiceHelper binds to it to run the
   * request.
   */
  public static void cancelLoginAttempt(Context context) {
    init(context);
    ServiceHelper.runOnZcloudService(context, new ZcloudRunnable() {

      @Override
      public void runOnBind(ZcloudRunnerService service) {
       service.cancelLoginAttempt();
      }
    });
  }
  
  /**
   * Writes an empty token instead of removing the key, and hasAuthToken treats empty and missing
   * alike; commit is synchronous, so the token is cleared before the login date stat is reset.
   */
  public static void clearAuthToken(Context context){
    log("clearAuthToken()");
    init(context);
    SharedPreferences prefs = context.getSharedPreferences("zcloud", Context.MODE_PRIVATE);
    prefs.edit().putString("AUTH_TOKEN", "").commit();
    ZipsStatistics.setStat("STAT_LOGIN_DATE",0L);
  }

  public static Context getAppContext() {
    synchronized (lock) {
      return appContext;
    }
  }

  public static DetectionConfiguration getConfiguration() {
    synchronized (lock) {
      return configuration;
    }
  }

  public static String getTrackingId1() {
    return trackingId1;
  }
  
  public static String getTrackingId2() {
    return trackingId2;
  }

  /**
   * Returns false for a missing token and for an empty one.
   */
  public static boolean hasAuthToken(Context context){
    log("hasAuthToken()");
    init(context);
    SharedPreferences prefs = context.getSharedPreferences("zcloud", Context.MODE_PRIVATE);
    String authToken = prefs.getString("AUTH_TOKEN", null);
    return !TextUtils.isEmpty(authToken);
  }

  public static boolean hasZDetectionStarted() {
    return started;
  }

  /**
   * Passes the current configuration, which applyConfiguration leaves as it is, because it is
   * either the default or already installed.
   */
  public static void init(Context context) {
    init(context,configuration);
  }

  /**
   * applyConfiguration runs on every call, even after start, so a later init with a custom
   * configuration can still replace the default.
   */
  public static void init(Context context, DetectionConfiguration config) {

    synchronized (lock) {
      applyConfiguration(config);
      if (!started) {
        log("init()");
        log("\tStarting ZcloudRunnerService.");
        // This is the context that stopAllDetection later uses to stop the service and that the
        // list checks pass back into init.
        appContext = context;
        if(ConfigFileController.deviceId != null) {
         ZCoreUniqueIdCommand.setUniqueDeviceId(context,ConfigFileController.deviceId);
        }
        // Starting the service, rather than only binding to it, keeps it running between the
        // requests queued through ServiceHelper.
        context.startService(new Intent(context, ZcloudRunnerService.class));
        ZipsStatistics.logEvent(BuildType.DEBUG, "ZDetection initialized");

        try {
          // A stored async scan marks the start time as now; otherwise the start stat is zeroed.
          if(malwareScan == null) {
            ZipsStatistics.setStat("STAT_MALWARE_START",0L);
          } else {
            ZipsStatistics.setStat("STAT_MALWARE_START",System.currentTimeMillis());
          }
          // A failure while reading Wi-Fi details is logged and does not stop startup.
          WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
          WifiTracker.INSTANCE.onNewWifi(
              context,
              wifiManager.getConnectionInfo().getBSSID(),
              wifiManager.getConnectionInfo().getSSID(),
              ZcloudInfoFetcher.intToIp(wifiManager.getDhcpInfo().gateway),
              ZcloudInfoFetcher.intToIp(wifiManager.getDhcpInfo().dns1),
              ZcloudInfoFetcher.intToIp(wifiManager.getDhcpInfo().dns2));
        } catch (Exception e) {
          log(" \tException: " + e);
          ZLog.infoException("Error setting up wifi on initial start - wifi may be disabled", e);
        }
        // Set even when the Wi-Fi step failed, so later calls skip the whole block.
        started = true;
      }
    }
  }

  public static boolean isAppBlackListed(String pkg) {
    // Before any call with a context there is none to start the service with.
    if (appContext != null) {
      init(appContext);
    }
    // The native check returns an int, and only 1 counts as listed.
    return Zips.isFileOnBlacklist(pkg) == 1;
  }

  public static boolean isAppWhiteListed(String pkg) {
    if (appContext != null) {
      init(appContext);
    }
    // Same rule as the blacklist check: only a result of 1 means listed.
    return Zips.isFileOnWhitelist(pkg) == 1;
  }

  public static boolean isLoggedIn() {
    return detectionState != null && detectionState.cloudState != null && detectionState.cloudState == ZCloudState.RUNNING;
  }

  /**
   * Queues a manual login with an empty tenant; otherwise the same as the overload below.
   */
  public static void login(Context context, final String email, final String password) {
    init(context);
    ServiceHelper.runOnZcloudService(context, new ZcloudRunnable() {

      @Override
      public void runOnBind(ZcloudRunnerService service) {
        service.queueManualLoginPath(email, password, "");
      }
    });
  }

  public static void login(Context context, final String email, final String password, final String tenant) {
    init(context);
    ServiceHelper.runOnZcloudService(context, new ZcloudRunnable() {

      @Override
      public void runOnBind(ZcloudRunnerService service) {
        service.queueManualLoginPath(email, password, tenant);
      }
    });
  }

  /**
   * Queues login with an existing auth token instead of credentials.
   */
  public static void loginForGood(Context context, final String authToken) {
    init(context);
    ServiceHelper.runOnZcloudService(context, new ZcloudRunnable() {

      @Override
      public void runOnBind(ZcloudRunnerService service) {
        service.queueGoodLoginPath(authToken);
      }
    });
  }

  public static void loginForInTune(Context context, final String username, final String password, final String tenant) {
    init(context);
    ServiceHelper.runOnZcloudService(context, new ZcloudRunnable() {

      @Override
      public void runOnBind(ZcloudRunnerService service) {
        service.queueInTuneLoginPath(username, password, tenant);
      }
    });
  }

  /**
   * Forwards the three Ping values unchanged to the service's Ping login path.
   */
  public static void loginForPing(Context context, final String email, final String password, final String tenant, final String pingMdmUrl, final String pingMdmr, final String pingIdp) {
    init(context);
    ServiceHelper.runOnZcloudService(context, new ZcloudRunnable() {
      @Override
      public void runOnBind(ZcloudRunnerService service) {
        service.queuePingLoginPath(email, password, tenant, pingMdmUrl,
                pingMdmr, pingIdp);
      }
    });
  }

  /**
   * The service receives the token first and the userId second, the reverse of this method's
   * parameter order.
   */
  public static void loginWithActivationToken(Context context, final String userId, final String token) {
    init(context);
    ServiceHelper.runOnZcloudService(context, new ZcloudRunnable() {
      @Override
      public void runOnBind(ZcloudRunnerService service) {
        service.queueActivationToken(token, userId);
      }
    });
  }
  
  /**
   * Filters are consulted in registration order, and each matching callback runs on the caller's
   * thread while the lock is held and the list is being iterated, so a callback must not register
   * or remove threat callbacks.
   */
  public static void notifyNewThreat(Uri file, Threat apiThreat) {
    synchronized (lock) {
      ZipsStatistics.logEvent(BuildType.DEBUG,"Threat: "+ apiThreat.getHumanThreatName());
      log("notifyNewThreat: " + apiThreat.getHumanThreatName() + " callbacks:" + callbackFilters.size());
      for (CallbackFilter cbf : callbackFilters) {
        log("filter.allows(...):" + cbf.allows(apiThreat));
        if (cbf.allows(apiThreat)) {
          cbf.callback.onThreat(file, apiThreat);
        }
      }
    }
  }

  public static void queueAutoLoginPath(Context context) {
    init(context);
    ServiceHelper.runOnZcloudService(context, new ZcloudRunnable() {
      @Override
      public void runOnBind(ZcloudRunnerService service) {
        service.queueNormalLoginPath();
      }
    });
  }
  
  /**
   * Single-file scan that uses only the HTTP engine against the configured malware URL; the
   * controller is discarded, so the caller follows progress only through the callback.
   */
  public static void remoteScanFile(Context context, MalwareScanCallback callback,File file){
    init(context);
    MalwareScanner.newSession(context)
                           .setSingleFileScan(true)
                           .setCallback(callback)
                           .addFile(file)
                           .setServerUrl(UpdateCloudUrls.malwareUrl)
                           .addEngine(ScanEngine.HTTP)
                           .build()
                           .start();
  }

  public static void removeDetectionStateCallback(DetectionStateCallback callback) {
    synchronized (lock) {
      detectionStateCallbacks.remove(callback);
    }
  }

  public static void resetPassword(Context context, final String email) {
    init(context);
    ServiceHelper.runOnZcloudService(context, new ZcloudRunnable() {

      @Override
      public void runOnBind(ZcloudRunnerService service) {
        service.queueForgotPasswordLoginPath(email);
      }
    });
  }

  public static void runSslChecks(Context context) {
    init(context);
    ZLog.i("Calling Zips.runSslChecks");
    Zips.runSslChecks();
  }

  /**
   * Does nothing until a malware scan date has been stored, then scans only apps installed since
   * that date.
   */
  public static void scanForNewApplications(Context context) {
    log("scanForNewApplications()");
    init(context);
    long lastScan = ZipsStatistics.getLStat("STAT_MALWARE_DATE");
    if( lastScan > 0L) {
      ScanSession request = MalwareScanner.newSession(context);
      request.addEngine(ScanEngine.ZBLB);
      int scannedCount = 0;
      Map<String, com.prinevia.zdetection.db.model.Threat> threatsByPackage = null;
      List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(0);
      log("  ***************************************************");
      log("  * Last Malware Scan:\t\t" + ZipsStatistics.formatDate(context, lastScan));
      for (ApplicationInfo app : packages) {
        try {
          long installTime = context.getPackageManager().getPackageInfo(app.packageName, 0).firstInstallTime;
          // Example: with the last scan at 1000 and the app installed at 1500, a stored threat
          // with attack time 1200 predates the install, so the app is queued, while one at 1600
          // bypasses it. A package with no record gets threat time 0, so it is always queued.
          if(installTime >= lastScan) {
            long threatTime = 0L;

            // The threat table is loaded lazily, once the first newly installed package is found.
            if (threatsByPackage == null) {
              threatsByPackage = ThreatUtils.getInstalledThreatsByPackage();
            }

            log("  * Package: \t\t" + app.packageName);
            log("  *\tinstall time: \t" + ZipsStatistics.formatDate(context, installTime));
            com.prinevia.zdetection.db.model.Threat threat = threatsByPackage.get(app.packageName);
            if (threat != null) {
              threatTime = threat.getAttackTime();
            }
            log("  *\tThreat time: \t" + ZipsStatistics.formatDate(context, threatTime));
            if (threatTime < installTime) {
              log("  *\tScanning now...");
              request.addApplication(app);
              scannedCount++;
            } else {
              log("  *\tBypassing scan since it was installed before the attack time.");
            }
          }

        } catch (PackageManager.NameNotFoundException e) {
          log("Exception: "+ e);
        }
      }
      if (threatsByPackage != null)
        log("  * Unique Threat packages:\t" + threatsByPackage.keySet().size());
      log("  * Packages checked:\t\t" + packages.size());
      log("  * New packages after scan:\t" + scannedCount);
      log("  ***************************************************");

      // The scan date advances only when something was queued, and it is set before the session
      // starts, so the next call counts from now.
      if (scannedCount > 0) {
        ZipsStatistics.setStat("STAT_MALWARE_DATE", System.currentTimeMillis());
        request.build().start();
      }
    }
  }

  /**
   * Same rules as the configuration step in init, but the service is not started.
   */
  public static void setConfiguration(DetectionConfiguration config){
    applyConfiguration(config);
  }

  /**
   * init runs first and may reapply a configuration; the flag is then queued on the bound service.
   */
  public static void setForeground(Context context, final boolean foreground) {
    init(context);
    ServiceHelper.runOnZcloudService(context, new ZcloudRunnable() {
      @Override
      public void runOnBind(ZcloudRunnerService service) {
        service.queueSetForeground(foreground);
      }
    });
  }

  public static void setTrackingIds(String trackingId1, String trackingId2) {
    ZDetectionInternal.trackingId1 = trackingId1;
    ZDetectionInternal.trackingId2 = trackingId2;
  }

  /**
   * A callback that is already registered keeps its first filter; calling again with another
   * filter has no effect until stopDetection removes it.
   */
  public static void startDetection(Context context, ThreatCallback callback) {
    synchronized (lock) {
      init(context);
      if (!hasCallback(callback)) {
        callbackFilters.add(new CallbackFilter(callback));
      }
    }
  }

  /**
   * Passes only threats whose internal ID equals this type's value.
   */
  public static void startDetection(Context context, ThreatType type, ThreatCallback callback) {
    synchronized (lock) {
      init(context);
      if (!hasCallback(callback)) {
        callbackFilters.add(CallbackFilter.forType(callback, type));
      }
    }
  }

  /**
   * Passes only threats whose severity ordinal is at least that of the given severity.
   */
  public static void startDetection(Context context, ThreatSeverity severity, ThreatCallback callback) {
    synchronized (lock) {
      init(context);
      if (!hasCallback(callback)) {
        callbackFilters.add(CallbackFilter.forSeverity(callback, severity));
      }
    }
  }

  /**
   * Registers an unfiltered callback, the same as the plain startDetection.
   */
  public static void startDetectionWithGlobalCallback(Context context, ThreatCallback callback) {
    synchronized (lock) {
      init(context);
      if (!hasCallback(callback)) {
        callbackFilters.add(new CallbackFilter(callback));
      }
    }
  }

  public static MalwareScanController startMalwareScan(final Context context, final MalwareScanCallback callback, final List<String> packages, final ScanType type) {
    init(context);
    // A null or empty list scans downloads plus all installed APKs; otherwise only the named
    // packages are added.
    boolean shouldScanAllApps = packages == null || packages.size() == 0;
    log("startMalwareScan("+type+")");
    // Records stats before delegating to the caller's callback. On completion it clears the start
    // stat and stores now as the last scan date, which scanForNewApplications and
    // startMalwareScanAsync read; on error the stats are left as they are.
    MalwareScanCallback localCallback = new MalwareScanCallback() {

      @Override
      public void onMaliciousApp(MaliciousAppInfo app) {
        ZipsStatistics.logEvent(ZipsStatistics.BuildType.DEBUG,"Manual scan found: " + app.packageName);
        callback.onMaliciousApp(app);
      }

      @Override
      public void onScanComplete() {
        ZipsStatistics.logEvent(ZipsStatistics.BuildType.DEBUG,"Manual scan complete.");
        ZipsStatistics.setStat("STAT_MALWARE_START",0L);
        ZipsStatistics.setStat("STAT_MALWARE_DATE",System.currentTimeMillis());
        callback.onScanComplete();
      }

      @Override
      public void onScanError(Exception e) {
        ZipsStatistics.logEvent(ZipsStatistics.BuildType.DEBUG,"Manual scan error: "+ e.getMessage());
        callback.onScanError(e);
      }

      @Override
      public void onScanProgress(int packagesScannedCount) {
        callback.onScanProgress(packagesScannedCount);
      }

      @Override
      public void onScanStart(int packagesToScanCount) {
        callback.onScanStart(packagesToScanCount);
      }
    };
    ScanSession request = MalwareScanner.newSession(context);
    request.setCallback(localCallback);
    // LOCAL uses Z9, SERVER uses HTTP, and any other value, null included, uses both.
    if (type == ScanType.LOCAL) {
      request.addEngine(ScanEngine.Z9);
      ZipsStatistics.logEvent(BuildType.DEBUG,"Starting local-only manual scan");
    } else if (type == ScanType.SERVER) {
      request.addEngine(ScanEngine.HTTP);
      ZipsStatistics.logEvent(BuildType.DEBUG,"Starting remote-only manual scan");
    } else {
      ZipsStatistics.logEvent(BuildType.DEBUG,"Starting remote and local manual scan");
      request.addEngine(ScanEngine.HTTP);
      request.addEngine(ScanEngine.Z9);
    }
    request.setServerUrl(UpdateCloudUrls.malwareUrl);
    if (shouldScanAllApps) {
      request.addTarget(ScanTarget.DOWNLOADS);
      request.addTarget(ScanTarget.ALL_INSTALLED_APKS);
    } else {
      for (String packageName : packages) {
        request.addPackage(packageName);
      }
    }
    return request.build().start();
  }

  public static void startMalwareScanAsync(Context context) {
    init(context);
    log("startMalwareScanAsync() ");
    MalwareScanCallback scanCallback;
    // Stops any earlier async scan, so malwareScan holds only the newest controller.
    if(malwareScan != null) {
      ZipsStatistics.logEvent(ZipsStatistics.BuildType.DEBUG,"Cancelling existing async scan");
      log("\tCancelling existing scan.");
      malwareScan.stopScan();
    }
    ZipsStatistics.logEvent(ZipsStatistics.BuildType.DEBUG,"Starting async scan");

    // Progress and malicious-app events are ignored; the start stat is set when the scan starts
    // and cleared at its end, and malwareScan is released on completion and on error.
    scanCallback = new MalwareScanCallback() {
      @Override
      public void onMaliciousApp(MaliciousAppInfo app) {}
      
      @Override
      public void onScanComplete() {
        log("\tAsyncScanStart.");
        ZipsStatistics.setStat("STAT_MALWARE_START",0L);
        ZipsStatistics.setStat("STAT_MALWARE_DATE",System.currentTimeMillis());
        ZipsStatistics.logEvent(ZipsStatistics.BuildType.DEBUG,"Async scan complete");
        malwareScan = null;
      }
      
      @Override
      public void onScanError(Exception e) {
        log("\tAsyncScanStart: " + e);
        ZipsStatistics.setStat("STAT_MALWARE_START",0L);
        ZipsStatistics.logEvent(ZipsStatistics.BuildType.DEBUG,"Async scan error: "+ e.getMessage());
        malwareScan = null;
      }
      
      @Override
      public void onScanProgress(int packageNumber) {}
      
      @Override
      public void onScanStart(int numPackages) {
        log("\tAsyncScanStart.");
        ZipsStatistics.setStat("STAT_MALWARE_START",System.currentTimeMillis());
      }
    };
    ScanSession request = MalwareScanner.newSession(context);
    request.setCallback(scanCallback);
    request.setServerUrl(UpdateCloudUrls.malwareUrl);
    
    // With no previous scan date, a full ZBLB scan of downloads and installed APKs runs; later
    // runs skip downloads and use Z9 when the combined list feature is supported, ZBLB otherwise.
    if(ZipsStatistics.getLStat("STAT_MALWARE_DATE") <= 0L){
      request.addEngine(ScanEngine.ZBLB);
      request.addTarget(ScanTarget.DOWNLOADS);
      request.addTarget(ScanTarget.ALL_INSTALLED_APKS);
      log("\tStarting full async scan...");
      malwareScan = request.build().start();
    } 
    else  if(SupportedFeatures.isSupported(SupportedFeatures.FEATURE.COMBINED_WHITE_BLACKLIST)){
      log("\tChecking ");
      request.addTarget(ScanTarget.ALL_INSTALLED_APKS);
      request.addEngine(ScanEngine.Z9);
      log("\tStarting full LOCAL async scan since we have a blacklist..");
      malwareScan = request.build().start();
    }
    else{
      request.addTarget(ScanTarget.ALL_INSTALLED_APKS);
      log("\tStarting full async scan...");
      request.addEngine(ScanEngine.ZBLB);
      malwareScan = request.build().start();
    }
  }

  /**
   * Scans the single file at the given path with the Z9 engine and returns its controller.
   */
  public static MalwareScanController startMalwareScanForPath(final Context context, final MalwareScanCallback callback, final String path) {
    init(context);
    ScanSession request = MalwareScanner.newSession(context);
    request.setCallback(callback).addFile(new File(path));
    request.setServerUrl(UpdateCloudUrls.malwareUrl);
    request.setSingleFileScan(true);
    request.addEngine(ScanEngine.Z9);
    return request.build().start();
  }

  public static void startNativeDetection(Context context) {
    log("startNativeDetection()");
    init(context);
    ServiceHelper.runOnZcloudService(context, new ZcloudRunnable() {

      @Override
      public void runOnBind(ZcloudRunnerService service) {
        service.queueStartNativeDetection();
      }
    });
  }

  /**
   * Stops the service only if it was started and a context is stored; started is cleared either
   * way, so the next init starts the service again. Registered callbacks and the stored context
   * are kept.
   */
  public static void stopAllDetection() {
    synchronized (lock) {
      if (started && appContext != null) {
        appContext.stopService(new Intent(appContext, ZcloudRunnerService.class));
      }
      started = false;
    }
  }

  /**
   * Removes every filter whose callback equals the given one; a null argument throws
   * NullPointerException as soon as any filter exists, since equals is called on it.
   */
  public static void stopDetection(ThreatCallback callback) {
    synchronized (lock) {
      Iterator<CallbackFilter> cbfIter = callbackFilters.iterator();
      while (cbfIter.hasNext()) {
        CallbackFilter cbf = cbfIter.next();
        if (callback.equals(cbf.callback)) {
          cbfIter.remove();
        }
      }
    }
  }

  /**
   * The new state is stored before the listeners run, so a listener that calls isLoggedIn sees it;
   * each listener receives the caller's oldState, not the previously stored state.
   */
  public static void updateDetectionState(DetectionState oldState, DetectionState newState) {
    log("updateDetectionState(): old=" + oldState + " new=" + newState);
    synchronized (lock) {
      detectionState = newState;
      for (DetectionStateCallback callback : detectionStateCallbacks) {
        log("\tNotifying: " + callback);
        callback.onStateChanged(oldState, newState);
      }
    }
  }
}
