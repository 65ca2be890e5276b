/*
 * Builds zIPSEvent messages that report a detected threat by its type number. buildThreatEvent
 * wraps only the type. Network threats go through create(), then the four address setters chained
 * in any order, then buildNetworkThreatEvent, which copies the stored addresses into a
 * zNetworkAttack payload.
 */
package com.prinevia.zdetection;

import com.prinevia.zips.zcloud.ZipsZcloud;

public class ThreatEventBuilder {
    /**
     * Each field stays null until its setter runs.
     */
    private String attackerIp;
    private String attackerMac;
    private String gwIp;
    private String gwMac;


    public static ZipsZcloud.zIPSEvent buildThreatEvent(int threatType) {
        ZipsZcloud.zEventThreatDetected threatDetected = ZipsZcloud.zEventThreatDetected.newBuilder()
                .setType(ZipsZcloud.threat_type.valueOf(threatType))
                .build();

        return ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(threatDetected).build();
    }

    public static ThreatEventBuilder create() {
        return new ThreatEventBuilder();
    }

    /**
     * Every address must be set first, because generated protobuf setters throw
     * NullPointerException on a null string. setType does the same when threat_type.valueOf gets a
     * number with no enum value.
     */
    public ZipsZcloud.zIPSEvent buildNetworkThreatEvent(int threatType) {
        ZipsZcloud.zEventThreatDetected.zNetworkAttack networkAttack = ZipsZcloud.zEventThreatDetected.zNetworkAttack.newBuilder()
                .setAttackerIp(attackerIp)
                .setAttackerMac(attackerMac)
                .setGwMac(gwMac)
                .setGwIp(gwIp)
                .build();

        ZipsZcloud.zEventThreatDetected threatDetected = ZipsZcloud.zEventThreatDetected.newBuilder()
                .setType(ZipsZcloud.threat_type.valueOf(threatType))
                .setNetworkThreat(networkAttack).build();

        return ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(threatDetected).build();
    }

    public ThreatEventBuilder setAttackerIp(String attackerIp) {
        this.attackerIp = attackerIp;
        return this;
    }

    public ThreatEventBuilder setAttackerMac(String attackerMac) {
        this.attackerMac = attackerMac;
        return this;
    }

    public ThreatEventBuilder setGwMac(String gwMac) {
        this.gwMac = gwMac;
        return this;
    }

    public ThreatEventBuilder setGwIp(String gwIp) {
        this.gwIp = gwIp;
        return this;
    }
}
