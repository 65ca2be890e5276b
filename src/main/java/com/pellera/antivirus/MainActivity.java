/*
 * Test screen that triggers simulated threats through the detection library's tester and shows
 * incoming threat events. onCreate registers a local broadcast receiver for the "threat-event"
 * action, then wires five buttons. Three of them send a ZSimulatedAttack with fixed gateway and
 * host addresses to the ARP man-in-the-middle, rogue access point and SSL strip tests. The other
 * two fire a suspected-APK threat and a device-compromised test. The receiver stays registered
 * until onDestroy unregisters it.
 */
package com.pellera.antivirus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.ZSimulatedAttack;

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Registering through LocalBroadcastManager means only broadcasts sent inside this process
        // reach the receiver, and onDestroy must unregister the same receiver instance.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("threat-event"));

        findViewById(R.id.arp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click builds a fresh attack object and a new tester, and all three network
                // tests use the same sample addresses.
                ZSimulatedAttack attack = new ZSimulatedAttack();
                attack.setGatewayIP("1.1.1.1");
                attack.setGatewayMAC("11:11:11:11:11::11");
                attack.setIp("2.2.2.2");
                attack.setMac("33:33:33:33:33:33");
                ZDetection.createZDetectionTester().testARPMITMThreat(attack);
            }
        });

        findViewById(R.id.rap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZSimulatedAttack attack = new ZSimulatedAttack();
                attack.setGatewayIP("1.1.1.1");
                attack.setGatewayMAC("11:11:11:11:11::11");
                attack.setIp("2.2.2.2");
                attack.setMac("33:33:33:33:33:33");
                ZDetection.createZDetectionTester().testRogueAccessPointThreat(attack);
            }
        });

        findViewById(R.id.ssl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZSimulatedAttack attack = new ZSimulatedAttack();
                attack.setGatewayIP("1.1.1.1");
                attack.setGatewayMAC("11:11:11:11:11::11");
                attack.setIp("2.2.2.2");
                attack.setMac("33:33:33:33:33:33");
                ZDetection.createZDetectionTester().testSSLStripThreat(attack);
            }
        });

        findViewById(R.id.malware).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This test needs only a threat type, and APK_SUSPECTED is also the only type that
                // the receiver below displays.
                ZDetection.createZDetectionTester().testThreatWithThreatType(ThreatType.APK_SUSPECTED);
            }
        });

        findViewById(R.id.compromised).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZDetection.createZDetectionTester().testDeviceCompromised();
            }
        });
    }

    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without a "type" extra are ignored; when present, the extra is read as an
            // int code and mapped back to a ThreatType, with UNKNOWN's code as the fallback.
            if (intent.hasExtra("type")) {
                final ThreatType type = ThreatType.getThreatType(intent.getIntExtra("type", ThreatType.UNKNOWN.getValue()));
                final String description = intent.getStringExtra("description");

                // The view is looked up on each broadcast; if the sender left out the description,
                // setText receives null and the TextView shows empty text.
                final TextView statusView = (TextView) findViewById(R.id.main_message);

                // only suspected APK threats are shown in the status message
                if(type == ThreatType.APK_SUSPECTED) {
                    statusView.setText(description);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This balances the registration in onCreate, so the broadcast manager no longer holds a
        // receiver tied to the destroyed activity.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceiver);
    }
}
