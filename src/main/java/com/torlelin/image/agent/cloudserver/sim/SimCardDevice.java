/*
 * Mutable record of one SIM-box device; after construction, only the current card can change.
 */
package com.torlelin.image.agent.cloudserver.sim;

import com.torlelin.cloudserver.api.CloudServerSim;

import java.util.List;

/**
 * A device fed by a SIM box: its agent, the SIM cards offered to it and the card it holds (null
 * when none).
 */
public class SimCardDevice {
    private final String deviceID;
    private final String agent;
    private final List<CloudServerSim> availableSimCards;
    /**
     * Null until setCurrentSimCard is called, and setting null marks the device as holding no card
     * again.
     */
    private CloudServerSim currentSimCard;

    public SimCardDevice(String deviceID, String agent, List<CloudServerSim> availableSimCards) {
        this.deviceID = deviceID;
        this.agent = agent;
        // The list is kept as given, not copied.
        this.availableSimCards = availableSimCards;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getAgent() {
        return agent;
    }

    public List<CloudServerSim> getAvailableSimCards() {
        return availableSimCards;
    }

    public CloudServerSim getCurrentSimCard() {
        return currentSimCard;
    }

    public void setCurrentSimCard(CloudServerSim currentSimCard) {
        this.currentSimCard = currentSimCard;
    }
}
