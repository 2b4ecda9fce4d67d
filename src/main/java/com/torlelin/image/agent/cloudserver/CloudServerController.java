/*
 * Wraps one CloudServer connection behind a lazily filled field. server() connects and signs in
 * when first needed, and every query method goes through it, so any of them can open the
 * connection or throw UncheckedIOException. close only drops the connection and the user info, and
 * the next call connects again. getConnectivityInfo turns the failures into a ConnectivityInfo
 * instead of throwing. Connecting and the field updates are synchronized on the instance, while
 * the server calls made by the delegating methods run outside the lock.
 */
package com.torlelin.image.agent.cloudserver;

import com.torlelin.cloudserver.api.CloudServer;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.cloudserver.api.CloudServerMssbTerminal;
import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.imagestudio.StudioSession;
import com.torlelin.imagestudio.model.AppProperties;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * The agent's connection to the cloud server at one address, signed in as one user. It connects
 * when first used and again after close; a call that cannot reach the server or sign in throws.
 */
public class CloudServerController {
    private static Logger _log = Logger.getLogger(CloudServerController.class);

    /**
     * The controller of the cloud server the settings name (cloudServer.host/port/user/password).
     */
    public static final CloudServerController CONTROLLER = create(null);

    private final String host;
    private final int port;
    private final String user;
    private final String password;
    /**
     * Null while not connected. It is set only after login has returned, so a failed sign-in
     * leaves it null and the next call retries.
     */
    private CloudServer server;
    /**
     * The map that login answered; it stays null after close until the next connection.
     */
    private Map<String, Object> userInfo;

    public CloudServerController(String host, int port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    /**
     * A controller for the session's server and user; without a session, for those of the settings.
     */
    public static CloudServerController create(StudioSession studio) {
        if (studio != null) {
            return new CloudServerController(studio.getServerHost(), studio.getServerPort(), studio.getUser(), studio.getPassword());
        }
        AppProperties settings = AppProperties.getInstance();
        // Reads the four cloudServer settings; nothing here checks host, user or password for
        // null.
        return new CloudServerController(settings.getProperty("cloudServer.host"), Integer.parseInt(settings.getProperty("cloudServer.port")),
                settings.getProperty("cloudServer.user"), settings.getProperty("cloudServer.password"));
    }

    private synchronized CloudServer server() {
        if (server == null) {
            try {
                CloudServer connected = CloudServer.connect(host, port);
                // Sign-in happens before server is assigned, so if login throws, the half-open
                // connection is not kept. Only IOException is wrapped; other exceptions pass
                // through, such as the SecurityException that getConnectivityInfo catches for bad
                // credentials.
                userInfo = connected.login(user, password);
                server = connected;
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot reach the cloud server at " + host + ":" + port, e);
            }
        }
        return server;
    }

    public synchronized ConnectivityInfo getConnectivityInfo(boolean forceReconnect) {
        if (forceReconnect) {
            // Dropping the cached connection first makes server() connect and sign in again, so
            // the status reflects the server now rather than the last success.
            close();
        }
        // The caught type decides the error: a wrapped IOException means the server is unreachable
        // and a SecurityException means invalid credentials; any other exception propagates to the
        // caller.
        try {
            server();
            return new ConnectivityInfo(ConnectionStatus.CONNECTED, ConnectionError.NONE);
        } catch (UncheckedIOException e) {
            _log.warn(e.getMessage());
            return new ConnectivityInfo(ConnectionStatus.DISCONNECTED, ConnectionError.SERVER_UNREACHABLE);
        } catch (SecurityException e) {
            _log.warn(e.getMessage());
            return new ConnectivityInfo(ConnectionStatus.DISCONNECTED, ConnectionError.INVALID_CREDENTIALS);
        }
    }

    public boolean isConnected() {
        // This is not a passive check: when no connection is cached, it connects and signs in.
        return getConnectivityInfo(false).getStatus() == ConnectionStatus.CONNECTED;
    }

    public synchronized void close() {
        // Nothing is called on the dropped CloudServer here; only the references are cleared.
        server = null;
        userInfo = null;
    }

    public synchronized Map<String, Object> getUserInfo() {
        // Called for its side effect, so userInfo is filled before it is returned; it throws when
        // the server cannot be reached.
        server();
        return userInfo;
    }

    /**
     * The name the server reported for the signed-in user; null while not signed in.
     */
    public synchronized String getUserName() {
        // Unlike getUserInfo, this never connects.
        return userInfo != null ? (String) userInfo.get("name") : null;
    }

    public boolean isRestrictedClient() {
        // A missing key or a non-Boolean value counts as not restricted; getUserInfo may connect
        // or throw first.
        return Boolean.TRUE.equals(getUserInfo().get("restricted"));
    }

    public String getServerVersion() {
        return server().getVersion();
    }

    /**
     * The server's agents as "ip:port".
     */
    public List<String> getAgents() {
        return server().getAgents();
    }

    public List<CloudServerDeviceInfo> getDevices() {
        return server().getDevices();
    }

    public List<Map<String, String>> getApplications() {
        return server().getApplications();
    }

    public Map<String, String> getCloudServerConfiguration() {
        return server().getConfiguration();
    }

    /**
     * The names of the server's network virtualization profiles.
     */
    public List<String> getNVProfiles() {
        return server().getNVProfiles();
    }

    public List<CloudServerSim> getAllSimCardForAgent(String agent) {
        return server().getSimCards(agent);
    }

    /**
     * The SIM box terminals of the agent, one per device it feeds.
     */
    public List<CloudServerMssbTerminal> getTerminals(String agent) {
        return server().getTerminals(agent);
    }

    /**
     * The devices that the agent's SIM box feeds.
     */
    public List<CloudServerDeviceInfo> getMssbDevicesForDhm(String agent) {
        // Makes two server round trips: the terminals give the set of fed UDIDs, and then the full
        // device list is filtered to them in its own order. With no terminals the result is an
        // empty list.
        Set<String> udids = getTerminals(agent).stream().map(CloudServerMssbTerminal::getDeviceUdid).collect(Collectors.toSet());
        return getDevices().stream().filter(device -> udids.contains(device.getUdid())).collect(Collectors.toList());
    }

    public boolean loadSimCard(String udid, CloudServerSim sim) {
        // Only the SIM's id is sent to the server.
        return server().loadSimCard(udid, sim.getId());
    }

    public boolean unloadSimCard(String udid) {
        return server().unloadSimCard(udid);
    }

    public CloudServerLicenseInfo checkLicense(Map<String, String> clientInfo) {
        return server().checkLicense(clientInfo);
    }

    public CloudServerLicenseInfo checkLicenseExpiration() {
        return server().checkLicenseExpiration();
    }
}
