/*
 * Drives login, password reset, cancel and shutdown through ZcloudRunnerService under Robolectric
 * and checks the detection state it reports. setUp creates the service through Host and registers
 * recorder, so each state change lands in states in callback order. tearDown undoes both and stops
 * detection, so one test's service and callback do not carry into the next. The work runs
 * asynchronously, so each test polls with await or a loop around Host.run until the expected
 * cloud, engine and error states appear. It then asserts on the returned state, the recorded
 * sequence, stored preferences and statistics.
 */
package com.prinevia.zdetection.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.text.TextUtils;

import com.pellera.antivirus.Host;
import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.DetectionStateCallback;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.db.ThreatUtils;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZipsStatistics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Logins through the running service, answered by the engine stand-in (libzcloud). */
@RunWith(RobolectricTestRunner.class)
public class ZcloudRunnerServiceTest {
    /**
     * Collects each newState in arrival order, so tests can index into it; states.get(1) is the
     * second change seen after setUp.
     */
    private final List<DetectionState> states = new CopyOnWriteArrayList<>();
    /**
     * Only the new state is kept; oldState is ignored.
     */
    private final DetectionStateCallback recorder = new DetectionStateCallback() {
        @Override
        public void onStateChanged(DetectionState oldState, DetectionState newState) {
            states.add(newState);
        }
    };
    private Application app;
    private ZcloudRunnerService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The same service instance is read through getDetectionState in the tests and later
        // passed to Host.destroy.
        service = Host.service(ZcloudRunnerService.class);
        // Registered after the service exists so the recorder sees the states a login produces;
        // tearDown removes it so it stops collecting for later tests.
        ZDetection.addDetectionStateCallback(recorder);
    }

    @After
    public void tearDown() throws Exception {
        ZDetection.removeDetectionStateCallback(recorder);
        // Detection is stopped before the service is destroyed, the same order
        // stoppingTheServiceEndsDetecting uses.
        ZDetectionInternal.stopAllDetection();
        Host.destroy(service);
    }

    /** Runs the app until the service reaches the state, for at most 10 s. */
    private DetectionState await(ZCloudState cloud, ZEngineState engine, ZErrorState error) {
        // The state is checked before each step, so a state already reached returns without
        // advancing the app; 100 steps of Host.run(100) bound the wait.
        for (int i = 0; i < 100; i++) {
            DetectionState state = service.getDetectionState();
            if (state.cloudState == cloud && state.engineState == engine && state.errorState == error) {
                return state;
            }
            Host.run(100);
        }
        // On timeout the current state is returned instead of an error, so the caller's
        // assertEquals shows the state actually reached.
        return service.getDetectionState();
    }

    @Test
    public void manualLoginRunsTheCloudAndStartsDetecting() {
        ZDetectionInternal.login(app, "user@example.com", "secret");

        assertEquals(new DetectionState(ZCloudState.RUNNING, ZEngineState.DETECTING, ZErrorState.NO_ERROR),
                await(ZCloudState.RUNNING, ZEngineState.DETECTING, ZErrorState.NO_ERROR));
        // The second recorded change must carry AUTHENTICATING, so the login passes through
        // authentication on its way to RUNNING.
        assertEquals(ZCloudState.AUTHENTICATING, states.get(1).cloudState);
        assertFalse(TextUtils.isEmpty(ZcloudRunnerService.getAuthToken(app)));
        assertTrue(ZDetectionInternal.hasAuthToken(app));
        // the session token is kept, not logged
        String token = ZcloudRunnerService.getAuthToken(app);
        // Every captured log message is searched for the token text, and any match fails the test.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains(token)));
    }

    @Test
    public void emptyPasswordFailsAuthentication() {
        ZDetectionInternal.login(app, "user@example.com", "");

        assertEquals(new DetectionState(ZCloudState.NOT_RUNNING, ZEngineState.NOT_DETECTING, ZErrorState.AUTH_FAILED),
                await(ZCloudState.NOT_RUNNING, ZEngineState.NOT_DETECTING, ZErrorState.AUTH_FAILED));
        assertFalse(ZDetectionInternal.hasAuthToken(app));
    }

    /** queueNormalLoginPath uses a saved token; that login keeps the token and stamps no last_login_date. */
    @Test
    public void savedTokenLogsInAndClearingItResetsTheLoginDate() {
        // The token is stored on the service before the auto-login path is queued, so that path
        // finds it and logs in without credentials.
        service.setAuthToken("saved-token");
        ZDetectionInternal.queueAutoLoginPath(app);

        assertEquals(ZErrorState.NO_ERROR, await(ZCloudState.RUNNING, ZEngineState.DETECTING, ZErrorState.NO_ERROR).errorState);
        assertEquals("saved-token", ZcloudRunnerService.getAuthToken(app));
        // A token login leaves last_login_date absent from the zcloud preferences, yet
        // STAT_LOGIN_DATE is still set above zero.
        assertFalse(app.getSharedPreferences("zcloud", 0).contains("last_login_date"));
        assertTrue(ZipsStatistics.getLStat("STAT_LOGIN_DATE") > 0);

        // Clearing the token must also reset STAT_LOGIN_DATE to 0.
        ZDetectionInternal.clearAuthToken(app);
        assertFalse(ZDetectionInternal.hasAuthToken(app));
        assertEquals(0L, ZipsStatistics.getLStat("STAT_LOGIN_DATE"));
    }

    @Test
    public void activationTokenLogsIn() {
        // An activation login stores the literal value PRE-SET under login and the user id under
        // COMMUNICATION_CHANNEL.
        ZDetectionInternal.loginWithActivationToken(app, "user-1", "activation-1");

        assertEquals(ZErrorState.NO_ERROR, await(ZCloudState.RUNNING, ZEngineState.DETECTING, ZErrorState.NO_ERROR).errorState);
        assertEquals("PRE-SET", app.getSharedPreferences("zcloud", 0).getString("login", null));
        assertEquals("user-1", app.getSharedPreferences("zcloud", 0).getString("COMMUNICATION_CHANNEL", null));
    }

    /** The stopped engine reports its native state, so the state seen by the app leaves DETECTING. */
    @Test
    public void stoppingTheServiceEndsDetecting() {
        ZDetectionInternal.login(app, "user@example.com", "secret");
        await(ZCloudState.RUNNING, ZEngineState.DETECTING, ZErrorState.NO_ERROR);

        // Detection is stopped and onDestroy is called directly. The loop then waits, for at most
        // 100 steps, until the last recorded state reports NOT_DETECTING.
        ZDetectionInternal.stopAllDetection();
        service.onDestroy();
        for (int i = 0; i < 100 && states.get(states.size() - 1).engineState != ZEngineState.NOT_DETECTING; i++) {
            Host.run(100);
        }
        assertEquals(ZEngineState.NOT_DETECTING, states.get(states.size() - 1).engineState);
    }

    /** On a first start the shipped ZBLB database is extracted, and the automatic scan finds a listed app. */
    @Test
    public void firstStartScanFindsAppListedInShippedDatabase() throws Exception {
        Host.startProviders();
        File apk = new File(app.getFilesDir(), "eicar.apk");
        // The APK file holds only the EICAR test string, which the scan is expected to name
        // EICAR-Test-File.
        Files.write(apk.toPath(), "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*".getBytes(StandardCharsets.US_ASCII));
        Host.installApp("com.example.eicar", null, apk.getPath());

        ZDetectionInternal.login(app, "user@example.com", "secret");
        await(ZCloudState.RUNNING, ZEngineState.DETECTING, ZErrorState.NO_ERROR);
        // Idles the main looper for five simulated minutes so that work posted to it with a delay
        // gets run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // Then polls, for at most 100 steps, until a threat for the installed package is stored.
        for (int i = 0; i < 100 && ThreatUtils.findLatestThreat("com.example.eicar", "INSTALLED") == null; i++) {
            Host.run(100);
        }
        assertEquals("EICAR-Test-File", ThreatUtils.findLatestThreat("com.example.eicar", "INSTALLED").getMalwareName());
    }

    @Test
    public void passwordResetEndsInResetPassword() {
        ZDetectionInternal.resetPassword(app, "user@example.com");

        assertEquals(new DetectionState(ZCloudState.NOT_RUNNING, ZEngineState.NOT_DETECTING, ZErrorState.RESET_PASSWORD),
                await(ZCloudState.NOT_RUNNING, ZEngineState.NOT_DETECTING, ZErrorState.RESET_PASSWORD));
        // A reset also has AUTHENTICATING as its second recorded state before it ends in
        // RESET_PASSWORD, and it leaves no token.
        assertEquals(ZCloudState.AUTHENTICATING, states.get(1).cloudState);
        assertFalse(ZDetectionInternal.hasAuthToken(app));
    }

    /** Cancel logs out and reports LOGIN_CANCELLED unless the cloud runs; then it is ignored. */
    @Test
    public void cancelWorksUntilTheCloudRuns() {
        // A cancel with no login under way must still end in LOGIN_CANCELLED.
        ZDetectionInternal.cancelLoginAttempt(app);
        assertEquals(ZErrorState.LOGIN_CANCELLED,
                await(ZCloudState.NOT_RUNNING, ZEngineState.NOT_DETECTING, ZErrorState.LOGIN_CANCELLED).errorState);

        ZDetectionInternal.login(app, "user@example.com", "secret");
        await(ZCloudState.RUNNING, ZEngineState.DETECTING, ZErrorState.NO_ERROR);
        // A cancel sent once the cloud is RUNNING; Host.run(500) gives it time to act before the
        // state is read directly.
        ZDetectionInternal.cancelLoginAttempt(app);
        Host.run(500);
        assertEquals(new DetectionState(ZCloudState.RUNNING, ZEngineState.DETECTING, ZErrorState.NO_ERROR),
                service.getDetectionState());
    }
}
