/*
 * Immutable pair of status and error, built by CloudServerController.getConnectivityInfo or by
 * createFailure.
 */
package com.torlelin.image.agent.cloudserver;

/**
 * Whether the cloud server could be reached and signed in to, and if not, why.
 */
public class ConnectivityInfo {
    private final ConnectionStatus status;
    private final ConnectionError error;

    public ConnectivityInfo(ConnectionStatus status, ConnectionError error) {
        this.status = status;
        this.error = error;
    }

    public static ConnectivityInfo createFailure() {
        // Covers failures outside the unreachable and bad-credential cases, which have their own
        // error values.
        return new ConnectivityInfo(ConnectionStatus.DISCONNECTED, ConnectionError.GENERAL_FAILURE);
    }

    public ConnectionStatus getStatus() {
        return status;
    }

    public ConnectionError getError() {
        return error;
    }
}
