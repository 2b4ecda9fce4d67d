/*
 * Reads product.version from AppProperties and derives the client version from it. getVersion
 * splits on dots and keeps the first two parts, so 1.00.0 gives 1.00, and a single-part 2 stays 2.
 */
package com.torlelin.licenseutil;

import com.torlelin.imagestudio.model.AppProperties;

/**
 * The product version shipped with the agent.
 */
public final class LicenseManager {
    private static final LicenseManager INSTANCE = new LicenseManager();

    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    /**
     * The full version, e.g. "1.00.0".
     */
    public String getProductVersion() {
        return AppProperties.getInstance().getProperty("product.version");
    }

    /**
     * The version clients must match: the first two parts of the product version, e.g. "1.00".
     */
    public String getVersion() {
        String[] parts = getProductVersion().split("\\.");
        return parts.length > 1 ? parts[0] + "." + parts[1] : parts[0];
    }
}
