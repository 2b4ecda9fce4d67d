package com.torlelin.cloudserver.api;

/**
 * Stand-in for the cloud server's API type of a device it lists: its udid, status ("online",
 * "offline", "in use", ...), operating system and the host name of the agent it is attached to.
 */
public class CloudServerDeviceInfo {
    private final String udid;
    private final String status;
    private final String os;
    private final String agent;

    public CloudServerDeviceInfo(String udid, String status, String os, String agent) {
        this.udid = udid;
        this.status = status;
        this.os = os;
        this.agent = agent;
    }

    public String getUdid() {
        return udid;
    }

    public String getDeviceStatus() {
        return status;
    }

    public String getOs() {
        return os;
    }

    public String getAgent() {
        return agent;
    }
}
