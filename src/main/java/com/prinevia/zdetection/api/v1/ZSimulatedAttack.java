/*
 * A plain holder whose four strings ZDetectionTester copies into a network threat event. Fields
 * left unset stay null and are passed on as null.
 */
package com.prinevia.zdetection.api.v1;

/**
 * Addresses of a simulated network attack: the gateway and the attacker host.
 */
public class ZSimulatedAttack {
    private String gatewayIP;
    private String gatewayMAC;
    private String ip;
    private String mac;

    public String getGatewayIP() {
        return gatewayIP;
    }

    public void setGatewayIP(String gatewayIP) {
        this.gatewayIP = gatewayIP;
    }

    public String getGatewayMAC() {
        return gatewayMAC;
    }

    public void setGatewayMAC(String gatewayMAC) {
        this.gatewayMAC = gatewayMAC;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
