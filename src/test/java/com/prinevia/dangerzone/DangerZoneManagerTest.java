/*
 * Tests the danger-zone code from two sides: a bounds query through the public controller against
 * a server URL from Host.standIn, and the proximity mode dropping its delayed wifi check when the
 * manager stops. The first test sets UpdateCloudUrls.dangerZoneUrl before starting
 * ZcloudRunnerService and issuing the query. It then polls until the listener has written results
 * or "error" into a sorted set. The second test reads Robolectric's shadow LocationManager to see
 * whether any location listener is still registered.
 */
package com.prinevia.dangerzone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

import com.pellera.antivirus.Host;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneLocation;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZonePoint;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneRequestListener;
import com.prinevia.zdetection.internal.internalevent.UpdateCloudUrls;
import com.prinevia.zdetection.service.ZcloudRunnerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class DangerZoneManagerTest {

    @Test
    public void gridRequestReturnsTheDangerousPointsInsideTheBounds() throws Exception {
        // The static URL is assigned before the request, so the query goes to the server started
        // with points.txt.
        UpdateCloudUrls.dangerZoneUrl = Host.standIn("stubs/dangerzone/DangerZoneServer.java",
                "stubs/dangerzone/points.txt") + "/danger/zone";
        Application app = RuntimeEnvironment.getApplication();
        Host.service(ZcloudRunnerService.class);
        Set<String> found = new TreeSet<>();
        // The two corners span latitude 37.77 to 37.80 and longitude -122.42 to -122.40.
        ZDetection.getDangerZoneController(app).getPointsByBounds(at(37.77, -122.42), at(37.80, -122.40),
                new DangerZoneRequestListener() {
                    @Override
                    public void onRequestComplete(DZ_REQUEST_TYPE type, List<DangerZonePoint> results) {
                        results.forEach(p -> found.add(p.getBssid()));
                        // "done" marks a completed request, so a success with zero points still
                        // ends the wait and shows in the result.
                        found.add("done");
                    }

                    @Override
                    public void onRequestError(DZ_REQUEST_TYPE type) {
                        found.add("error");
                    }
                });
        // Polls at most 100 times, Host.run(100) each, and stops once either callback has added
        // anything.
        for (int i = 0; i < 100 && found.isEmpty(); i++) {
            Host.run(100);
        }
        // HomeNet lies inside the bounds but had no attack; HotelGuest is elsewhere.
        assertEquals(new TreeSet<>(List.of("02:00:00:00:00:01", "02:00:00:00:00:02", "done")), found);
    }

    @Test
    public void stopDropsTheWifiCheckStillPending() {
        Application app = RuntimeEnvironment.getApplication();
        DangerZoneManager manager = new DangerZoneManager(app);
        // Proximity mode is switched on before start so that the wifi broadcast below queues the
        // delayed check.
        manager.setRequestProximityMode(true);
        manager.start();
        // Off wifi: a wifi broadcast queues the check that turns location updates on in 2 s.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        Host.run(500);
        // stop falls between queuing the check and its 2 s delay; the following Host.run(3000)
        // goes past that delay.
        manager.stop();
        Host.run(3000);
        // An empty listener list means the queued check never turned location updates on after
        // stop.
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }

    /**
     * Builds a DangerZoneLocation that always returns the given coordinates.
     */
    private static DangerZoneLocation at(double latitude, double longitude) {
        return new DangerZoneLocation() {
            public double getLatitude() {
                return latitude;
            }

            public double getLongitude() {
                return longitude;
            }
        };
    }
}
