/*
 * The two states a ConnectivityInfo reports; isConnected compares against CONNECTED.
 */
package com.torlelin.image.agent.cloudserver;

public enum ConnectionStatus {
    CONNECTED,
    DISCONNECTED
}
