/*
 * Runs each cloud server request class twice: once against the server at the configured host and
 * port, and once against a controller one port off, where nothing answers. execute() answers
 * Object, so each test casts the result to the list or map it expects. On success the requests
 * return the server's data. On failure each one falls back to a fixed empty value, null or a
 * licence-denied code, and the connectivity request reports an error kind instead of throwing. The
 * licence test changes the shared data setting and reloads the server, so it restores both in a
 * finally block.
 */
package com.torlelin.image.agent.cloudserver.requests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torlelin.cloudserver.api.CloudServer;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.ConnectionError;
import com.torlelin.image.agent.cloudserver.ConnectionStatus;
import com.torlelin.image.agent.cloudserver.ConnectivityInfo;
import com.torlelin.imagestudio.StudioSession;
import com.torlelin.imagestudio.model.AppProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class CloudServerRequestsTest {
    private static final CloudServerController SERVER = CloudServerController.CONTROLLER;
    /**
     * Read from the same settings as the host; parseInt throws while the class loads if
     * cloudServer.port is missing or not a number, and then every test fails.
     */
    private static final int PORT = Integer.parseInt(AppProperties.getInstance().getProperty("cloudServer.port"));
    /**
     * One port above the configured one, where nothing is expected to answer, so every request
     * built on this controller takes its failure path.
     */
    private static final CloudServerController UNREACHABLE = CloudServerController.create(session(PORT + 1, "admin", "admin"));

    private static StudioSession session(int port, String user, String password) {
        return new StudioSession(AppProperties.getInstance().getProperty("cloudServer.host"), port, user, password);
    }

    /**
     * The cast to List is unchecked: a request that answered other elements would fail only when
     * the stream casts each element for getUdid.
     */
    @SuppressWarnings("unchecked")
    private static List<String> udids(Object devices) {
        return ((List<CloudServerDeviceInfo>) devices).stream().map(CloudServerDeviceInfo::getUdid).collect(Collectors.toList());
    }

    private static ConnectivityInfo connectivity(StudioSession studio) {
        // Both tests rely on this request answering a ConnectivityInfo whether it connects or
        // fails, rather than throwing.
        return (ConnectivityInfo) new GetConnectivityInfoRequest(studio, true).execute();
    }

    @Test
    void requestsAnswerTheServersData() {
        // Lists compare in order, so these assertions also fix the order in which the server lists
        // devices.
        assertEquals(List.of("AND13-0001", "IOS16-0002"), udids(new GetDevicesRequest(SERVER).execute()));
        assertEquals(List.of("AND13-0001", "IOS16-0002", "IOS8-0003", "HH-0005"), udids(new GetNonOfflineDevicesRequest(SERVER).execute()));
        assertEquals(List.of("IOS8-0003"), udids(new GetMssbDevicesForDhmRequest(SERVER, "agent-2.lab.local").execute()));
        assertEquals(3, ((List<?>) new GetAvailableSimCardsRequest(SERVER, "agent-1.lab.local").execute()).size());
        assertEquals(3, ((List<?>) new GetAllCloudApplicationsRequest(SERVER).execute()).size());
        assertEquals("lab-cloud", ((Map<?, ?>) new GetCloudServerConfigurationRequest(SERVER).execute()).get("server.name"));
        assertEquals(List.of("3G", "4G", "Edge", "Lossy WiFi"), new GetNVProfilesRequest(SERVER).execute());
        assertEquals("Administrator", ((Map<?, ?>) new GetUserInfoRequest(SERVER).execute()).get("role"));
        StudioSession studio = session(PORT, "tester", "tester");
        assertEquals(ConnectionStatus.CONNECTED, connectivity(studio).getStatus());
        // A successful connectivity check stores the logged-in user name in the session passed to
        // it; on failure it stays null, as the next test checks.
        assertEquals("tester", studio.getUserName());
    }

    @Test
    void requestsAnswerTheirFailureResultWhenTheServerCannotBeReached() {
        // Each request absorbs the connection failure and answers an empty collection of its own
        // kind rather than throwing.
        assertEquals(List.of(), new GetDevicesRequest(UNREACHABLE).execute());
        assertEquals(List.of(), new GetNonOfflineDevicesRequest(UNREACHABLE).execute());
        assertEquals(List.of(), new GetMssbDevicesForDhmRequest(UNREACHABLE, "agent-2.lab.local").execute());
        assertEquals(List.of(), new GetAvailableSimCardsRequest(UNREACHABLE, "agent-1.lab.local").execute());
        assertEquals(List.of(), new GetAllCloudApplicationsRequest(UNREACHABLE).execute());
        assertEquals(Map.of(), new GetCloudServerConfigurationRequest(UNREACHABLE).execute());
        assertEquals(List.of(), new GetNVProfilesRequest(UNREACHABLE).execute());
        // User info is the exception: it answers null, not an empty map.
        assertNull(new GetUserInfoRequest(UNREACHABLE).execute());
        StudioSession studio = session(PORT + 1, "admin", "admin");
        assertEquals(ConnectionError.SERVER_UNREACHABLE, connectivity(studio).getError());
        assertNull(studio.getUserName());
        // The right port with a wrong password must be told apart from an unreachable server.
        assertEquals(ConnectionError.INVALID_CREDENTIALS, connectivity(session(PORT, "admin", "wrong")).getError());
    }

    @Test
    void licenceChecksAreRefused() throws Exception {
        // Only assertNotEquals here: the test requires that access is not allowed but does not fix
        // which refusal code a current server gives.
        assertNotEquals(CloudServerLicenseInfo.LICENSE_ACCESS_ALLOWED, new CheckLicenseRequest(SERVER).execute());
        assertEquals(CloudServerLicenseInfo.LICENSE_ACCESS_DENIED, new CheckLicenseExpirationRequest(SERVER).execute());
        // An unreachable server gives the separate cannot-check code, for both licence requests
        // alike.
        assertEquals(CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE, new CheckLicenseRequest(UNREACHABLE).execute());
        assertEquals(CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE, new CheckLicenseExpirationRequest(UNREACHABLE).execute());
        // a server before 8.3 still checks the licence of a restricted user, judged by the request's own controller
        String data = AppProperties.getInstance().getProperty("cloudServer.data");
        // Works on a temporary copy with that quoted string replaced by "8.0", so the configured
        // data file itself is never modified.
        Path old = Files.createTempFile("cloudserver", ".json");
        Files.writeString(old, Files.readString(Path.of(data)).replace("\"11.2.145\"", "\"8.0\""));
        // reset re-reads whatever file the setting names when it is called, so the setting must
        // point at the copy first.
        AppProperties.getInstance().setProperty("cloudServer.data", old.toString());
        try {
            CloudServer.reset();
            assertEquals(CloudServerLicenseInfo.LICENSE_ACCESS_DENIED,
                    new CheckLicenseRequest(CloudServerController.create(session(PORT, "tester", "tester"))).execute());
        } finally {
            // The setting is restored before the second reset, so the reload brings back the
            // original data for the tests that follow.
            AppProperties.getInstance().setProperty("cloudServer.data", data);
            CloudServer.reset();
            // Deleted last, once the server has reloaded from the original file.
            Files.delete(old);
        }
    }
}
