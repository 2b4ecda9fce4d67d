/*
 * Compares dotted numeric version strings part by part, with both bounds inclusive.
 */
package com.torlelin.image.agent.cloudserver;

public final class VersionUtils {

    private VersionUtils() {
    }

    /**
     * True when the dotted version lies between from and to, both included. Parts are compared as
     * numbers, as far as the bound has parts: with to "8.3" every 8.3.x is in range; a missing part
     * counts as 0.
     */
    public static boolean checkServerVer(String version, String from, String to) {
        return compare(version, from) >= 0 && compare(version, to) <= 0;
    }

    private static int compare(String version, String bound) {
        String[] versionParts = version.trim().split("\\.");
        String[] boundParts = bound.trim().split("\\.");
        for (int i = 0; i < boundParts.length; i++) {
            // Only as many parts as the bound has are compared, so 8.3.2 against the bound 8.3
            // gives 0. Version 8 against 8.1 compares the missing part as 0 with 1 and gives -1. A
            // non-numeric part throws NumberFormatException.
            int part = i < versionParts.length ? Integer.parseInt(versionParts[i]) : 0;
            int result = Integer.compare(part, Integer.parseInt(boundParts[i]));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
