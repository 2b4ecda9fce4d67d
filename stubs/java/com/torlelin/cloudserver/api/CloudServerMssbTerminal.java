package com.torlelin.cloudserver.api;

/**
 * Stand-in for the cloud server's API type of a SIM box terminal: the line of an agent's SIM box
 * that feeds one device. simCardId is -1 while no card is loaded; an unavailable terminal (its
 * device is in use) keeps its card.
 */
public class CloudServerMssbTerminal {
    private final String deviceUdid;
    private final String agent;
    private long simCardId;
    private final boolean available;

    public CloudServerMssbTerminal(String deviceUdid, String agent, long simCardId, boolean available) {
        this.deviceUdid = deviceUdid;
        this.agent = agent;
        this.simCardId = simCardId;
        this.available = available;
    }

    public String getDeviceUdid() {
        return deviceUdid;
    }

    public String getAgent() {
        return agent;
    }

    public long getSimCardId() {
        return simCardId;
    }

    void setSimCardId(long simCardId) {
        this.simCardId = simCardId;
    }

    public boolean isAvailable() {
        return available;
    }
}
