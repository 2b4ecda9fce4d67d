/*
 * Maps the integer connection mask of the network commands to one enum constant, and gives the
 * setting name the controller toggles for a single type.
 */
package com.torlelin.image.agent.appium.backend.commands.deviceactions;

/**
 * The network connection types of the protocol's bit mask. keyName is the setting the controller
 * switches for a single type; NONE and ALL have none.
 */
public enum NetworkType {
    NONE(0, null),
    AIRPLANE(1, "airplane_mode"),
    WIFI(2, "wifi"),
    DATA(4, "mobile_data"),
    /**
     * ALL is WIFI | DATA (2 | 4 = 6); the airplane bit 1 is not part of it.
     */
    ALL(6, null);

    public final int bitMask;
    public final String keyName;

    NetworkType(int bitMask, String keyName) {
        this.bitMask = bitMask;
        this.keyName = keyName;
    }

    /**
     * Only the five masks above are known; any other mask throws IllegalArgumentException.
     */
    public static NetworkType fromBitMask(long bitMask) {
        // Matches the whole mask only, so a combination such as 3 (AIRPLANE | WIFI) throws instead
        // of being split into its bits.
        for (NetworkType type : values()) {
            if (type.bitMask == bitMask) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown network connection type " + bitMask);
    }
}
