/*
 * getConnectivityInfo and ConnectivityInfo.createFailure pick these values; NONE goes with
 * CONNECTED.
 */
package com.torlelin.image.agent.cloudserver;

/**
 * Why a connection to the cloud server failed (NONE when it did not).
 */
public enum ConnectionError {
    NONE,
    SERVER_UNREACHABLE,
    INVALID_CREDENTIALS,
    GENERAL_FAILURE
}
