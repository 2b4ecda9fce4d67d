/*
 * Builds the device query from a normalized copy of the capabilities, so keys with the 'appium:'
 * prefix count too. Each given capability adds one condition, and the conditions are joined with
 * 'and'.
 */
package com.torlelin.image.agent.appium;

import com.torlelin.image.agent.appium.backend.capabilities.CapabilityNormalizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns the device capabilities of a new session into the device query of lockDevice: an XPath
 * boolean over the device attributes, e.g. "@os='android' and @serialnumber='X'".
 */
public class DeviceQueryBuilder {
    private final Map<String, Object> capabilities;

    public DeviceQueryBuilder(Map<String, Object> capabilities) {
        this.capabilities = CapabilityNormalizer.normalize(capabilities);
    }

    /**
     * Blank when no device capability is given, which matches any device.
     */
    public String buildQuery() {
        List<String> conditions = new ArrayList<>();
        // Only platformName is lowercased; udid, deviceName and platformVersion keep their case.
        // For example, platformName 'Android' with platformVersion '12' gives "@os='android' and
        // starts-with(@version, '12')".
        add(conditions, "platformName", "@os='%s'", true);
        add(conditions, "udid", "@serialnumber='%s'", false);
        add(conditions, "deviceName", "@name='%s'", false);
        add(conditions, "platformVersion", "starts-with(@version, '%s')", false);
        return String.join(" and ", conditions);
    }

    private void add(List<String> conditions, String key, String format, boolean lowerCase) {
        Object value = capabilities.get(key);
        // Null or blank values add no condition, and values are trimmed before they go into the
        // format.
        if (value != null && !value.toString().trim().isEmpty()) {
            String text = value.toString().trim();
            conditions.add(String.format(format, lowerCase ? text.toLowerCase() : text));
        }
    }
}
