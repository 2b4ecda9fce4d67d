/*
 * A process-wide setting read once when the class loads; a missing property or any value other
 * than "true" in any case leaves it off.
 */
package com.torlelin.config;

import com.torlelin.imagestudio.model.AppProperties;

public final class RuntimeConfig {
    /**
     * When set, new sessions lock the device reserved for this agent instead of querying for one.
     */
    public static boolean preReservedDevice = Boolean.parseBoolean(AppProperties.getInstance().getProperty("preReservedDevice", "false"));

    private RuntimeConfig() {
    }
}
