/*
 * Builds engine threat events for a chosen ThreatType and posts them through
 * Zcloud.notifyZipsEvent as EVENT_THREAT_DETECTED. Network threats carry attacker and gateway
 * addresses taken from a ZSimulatedAttack, while the other types are sent as a bare event.
 */
package com.prinevia.zdetection.api.v1;

import com.prinevia.zdetection.ThreatEventBuilder;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * Sends simulated threats into the detection engine, as the SDK's detectors report real ones, so
 * they come back through the normal threat report to the registered callbacks.
 */
public class ZDetectionTester {

    ZDetectionTester() {
    }

    /**
     * The ThreatType's value is the engine's threat_type number, so the event names the matching
     * engine type.
     */
    private static void sendNetworkThreat(ThreatType type, ZSimulatedAttack attack) {
        ZipsZcloud.zIPSEvent event = ThreatEventBuilder.create()
                .setAttackerIp(attack.getIp())
                .setAttackerMac(attack.getMac())
                .setGwIp(attack.getGatewayIP())
                .setGwMac(attack.getGatewayMAC())
                .buildNetworkThreatEvent(type.getValue());
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);
    }

    public void testARPMITMThreat(ZSimulatedAttack attack) {
        sendNetworkThreat(ThreatType.ARP_MITM, attack);
    }

    public void testRogueAccessPointThreat(ZSimulatedAttack attack) {
        sendNetworkThreat(ThreatType.ROGUE_ACCESS_POINT, attack);
    }

    public void testSSLStripThreat(ZSimulatedAttack attack) {
        sendNetworkThreat(ThreatType.SSL_STRIP, attack);
    }

    /**
     * Sends a threat event that carries no attack addresses. Passing UNKNOWN would send -1 as the
     * type.
     */
    public void testThreatWithThreatType(ThreatType type) {
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED,
                ThreatEventBuilder.buildThreatEvent(type.getValue()));
    }

    public void testDeviceCompromised() {
        testThreatWithThreatType(ThreatType.DEVICE_ROOTED);
    }
}
