package com.torlelin.cloudserver.api;

import com.google.gson.Gson;
import com.torlelin.imagestudio.model.AppProperties;

import java.io.IOException;
import java.io.Reader;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the cloud server, which commands the agent machines and their SIM boxes and is not
 * here. It serves in-process at the address the settings name (cloudServer.host, cloudServer.port)
 * from the state in the file cloudServer.data: users, agents ("host:port"), devices, SIM box
 * terminals, SIM cards, applications, network virtualization profiles, configuration and its
 * version. Loading and unloading SIM cards change that state; licence checks always refuse.
 */
public final class CloudServer {
    private static final CloudServer SERVER = new CloudServer();

    private Data data;

    private static class Data {
        String version;
        List<Map<String, Object>> users;
        List<String> agents;
        List<CloudServerDeviceInfo> devices;
        List<CloudServerMssbTerminal> terminals;
        List<CloudServerSim> sims;
        List<Map<String, String>> applications;
        List<String> nvProfiles;
        Map<String, String> configuration;
    }

    private CloudServer() {
    }

    /**
     * The server serving at host:port; a ConnectException when none serves there.
     */
    public static CloudServer connect(String host, int port) throws ConnectException {
        AppProperties settings = AppProperties.getInstance();
        if (!(host + ":" + port).equals(settings.getProperty("cloudServer.host") + ":" + settings.getProperty("cloudServer.port"))) {
            throw new ConnectException("Connection refused: " + host + ":" + port);
        }
        synchronized (SERVER) {
            if (SERVER.data == null) {
                reset();
            }
        }
        return SERVER;
    }

    /**
     * Reads the server's state again from its data file.
     */
    public static void reset() {
        try (Reader reader = Files.newBufferedReader(Paths.get(AppProperties.getInstance().getProperty("cloudServer.data")), StandardCharsets.UTF_8)) {
            Data data = new Gson().fromJson(reader, Data.class);
            synchronized (SERVER) {
                SERVER.data = data;
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the cloud server data", e);
        }
    }

    /**
     * The user's information (without the password); a SecurityException for a wrong name or password.
     */
    public synchronized Map<String, Object> login(String userName, String password) {
        Map<String, Object> user = data.users.stream()
                .filter(u -> u.get("name").equals(userName) && u.get("password").equals(password))
                .findFirst()
                .orElseThrow(() -> new SecurityException("Invalid user name or password: " + userName));
        Map<String, Object> info = new HashMap<>(user);
        info.remove("password");
        return info;
    }

    public synchronized String getVersion() {
        return data.version;
    }

    public synchronized List<String> getAgents() {
        return List.copyOf(data.agents);
    }

    public synchronized List<CloudServerDeviceInfo> getDevices() {
        return List.copyOf(data.devices);
    }

    public synchronized List<CloudServerSim> getSimCards(String agent) {
        return data.sims.stream().filter(sim -> sim.getAgent().equals(agent)).collect(Collectors.toList());
    }

    public synchronized List<CloudServerMssbTerminal> getTerminals(String agent) {
        return data.terminals.stream()
                .filter(t -> t.getAgent().equals(agent))
                .map(t -> new CloudServerMssbTerminal(t.getDeviceUdid(), t.getAgent(), t.getSimCardId(), t.isAvailable()))
                .collect(Collectors.toList());
    }

    public synchronized List<Map<String, String>> getApplications() {
        return List.copyOf(data.applications);
    }

    public synchronized List<String> getNVProfiles() {
        return List.copyOf(data.nvProfiles);
    }

    public synchronized Map<String, String> getConfiguration() {
        return new HashMap<>(data.configuration);
    }

    /**
     * Routes the card to the device's terminal, taking it from an available terminal that holds it.
     * Refused (false) when the device has no terminal, the card is not in the same agent's SIM box or
     * an unavailable terminal holds it.
     */
    public synchronized boolean loadSimCard(String udid, long simCardId) {
        CloudServerMssbTerminal terminal = findTerminal(udid);
        boolean known = terminal != null && data.sims.stream().anyMatch(sim -> sim.getId() == simCardId && sim.getAgent().equals(terminal.getAgent()));
        if (!known || data.terminals.stream().anyMatch(t -> t.getSimCardId() == simCardId && !t.isAvailable())) {
            return false;
        }
        data.terminals.stream().filter(t -> t.getSimCardId() == simCardId).forEach(t -> t.setSimCardId(-1));
        terminal.setSimCardId(simCardId);
        return true;
    }

    /**
     * Takes the card off the device's terminal; false when the device has no terminal or no card.
     */
    public synchronized boolean unloadSimCard(String udid) {
        CloudServerMssbTerminal terminal = findTerminal(udid);
        if (terminal == null || terminal.getSimCardId() == -1) {
            return false;
        }
        terminal.setSimCardId(-1);
        return true;
    }

    public CloudServerLicenseInfo checkLicense(Map<String, String> clientInfo) {
        return CloudServerLicenseInfo.LICENSE_ACCESS_DENIED;
    }

    public CloudServerLicenseInfo checkLicenseExpiration() {
        return CloudServerLicenseInfo.LICENSE_ACCESS_DENIED;
    }

    private CloudServerMssbTerminal findTerminal(String udid) {
        return data.terminals.stream().filter(t -> t.getDeviceUdid().equals(udid)).findFirst().orElse(null);
    }
}
