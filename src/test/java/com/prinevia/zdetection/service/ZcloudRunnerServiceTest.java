package com.prinevia.zdetection.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.TextUtils;

import com.pellera.antivirus.Host;
import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.DetectionStateCallback;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.internal.ZDetectionInternal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Logins through the running service, answered by the engine stand-in (libzcloud). */
@RunWith(RobolectricTestRunner.class)
public class ZcloudRunnerServiceTest {
    private final List<DetectionState> states = new CopyOnWriteArrayList<>();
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
        service = Host.service(ZcloudRunnerService.class);
        ZDetection.addDetectionStateCallback(recorder);
    }

    @After
    public void tearDown() {
        ZDetection.removeDetectionStateCallback(recorder);
        ZDetectionInternal.stopAllDetection();
        service.onDestroy();
    }

    /** Runs the app until the service reaches the state, for at most 10 s. */
    private DetectionState await(ZCloudState cloud, ZEngineState engine, ZErrorState error) {
        for (int i = 0; i < 100; i++) {
            DetectionState state = service.getDetectionState();
            if (state.cloudState == cloud && state.engineState == engine && state.errorState == error) {
                return state;
            }
            Host.run(100);
        }
        return service.getDetectionState();
    }

    @Test
    public void manualLoginRunsTheCloudAndStartsDetecting() {
        ZDetectionInternal.login(app, "user@example.com", "secret");

        assertEquals(new DetectionState(ZCloudState.RUNNING, ZEngineState.DETECTING, ZErrorState.NO_ERROR),
                await(ZCloudState.RUNNING, ZEngineState.DETECTING, ZErrorState.NO_ERROR));
        assertEquals(ZCloudState.AUTHENTICATING, states.get(1).cloudState);
        assertFalse(TextUtils.isEmpty(ZcloudRunnerService.getAuthToken(app)));
        assertTrue(ZDetectionInternal.hasAuthToken(app));
    }

    @Test
    public void emptyPasswordFailsAuthentication() {
        ZDetectionInternal.login(app, "user@example.com", "");

        assertEquals(new DetectionState(ZCloudState.NOT_RUNNING, ZEngineState.NOT_DETECTING, ZErrorState.AUTH_FAILED),
                await(ZCloudState.NOT_RUNNING, ZEngineState.NOT_DETECTING, ZErrorState.AUTH_FAILED));
        assertFalse(ZDetectionInternal.hasAuthToken(app));
    }
}
