/*
 * The life cycle of an agent server: prepared on a port, run with a success flag, queried and shut
 * down.
 */
package com.torlelin.image.agent;

/**
 * A server of the agent: prepared on a port, run, and shut down.
 */
public interface AgentServer {

    void prepareServer(int port);

    boolean runServer();

    void shutDownWebServer();

    boolean isRunning();

    void setPort(int port);
}
