/*
 * Tracks seat-holding client session ids in a concurrent set, so register and release may come
 * from different threads. Registering an id twice keeps one entry, and releasing an unknown id
 * does nothing.
 */
package com.torlelin.licenseutil;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The client sessions that hold a seat of this agent, from their controller's creation until
 * their release.
 */
public final class LicenseSessionRegistry {
    private static final LicenseSessionRegistry INSTANCE = new LicenseSessionRegistry();

    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    public static LicenseSessionRegistry getInstance() {
        return INSTANCE;
    }

    public void register(String clientSessionId) {
        sessions.add(clientSessionId);
    }

    public void release(String clientSessionId) {
        sessions.remove(clientSessionId);
    }
}
