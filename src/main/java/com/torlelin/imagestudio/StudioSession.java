/*
 * Holds one session's connection and sign-in data. Host, port, user and password are fixed at
 * construction. The user name stays null until setUserName is called.
 */
package com.torlelin.imagestudio;

/**
 * The cloud server a session works with and the user it signs in as. The user name the server
 * reports back is kept with setUserName.
 */
public class StudioSession {
    private final String serverHost;
    private final int serverPort;
    private final String user;
    private final String password;
    /**
     * The only mutable field; null until setUserName.
     */
    private String userName;

    public StudioSession(String serverHost, int serverPort, String user, String password) {
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.user = user;
        this.password = password;
    }

    public String getServerHost() {
        return serverHost;
    }

    public int getServerPort() {
        return serverPort;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
