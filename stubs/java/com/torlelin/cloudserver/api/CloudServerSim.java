package com.torlelin.cloudserver.api;

/**
 * Stand-in for the cloud server's API type of a SIM card in an agent's SIM box. Two cards are the
 * same card when their ids are equal.
 */
public class CloudServerSim {
    private final long id;
    private final String name;
    private final String scid;
    private final String agent;

    public CloudServerSim(long id, String name, String scid, String agent) {
        this.id = id;
        this.name = name;
        this.scid = scid;
        this.agent = agent;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getScid() {
        return scid;
    }

    /**
     * The host name of the agent whose SIM box holds the card.
     */
    public String getAgent() {
        return agent;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CloudServerSim && ((CloudServerSim) other).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
