/*
 * Derives a numeric iOS version from the version attribute of an attached device, looked up
 * through the shared device manager.
 */
package com.torlelin.device.ios;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IosDeviceUtils {

    /**
     * Captures the leading digits and at most one ".digits" part after them.
     */
    private static final Pattern MAJOR_MINOR = Pattern.compile("^(\\d+)(\\.\\d+)?");

    private IosDeviceUtils() {
    }

    /** The iOS version (major.minor, e.g. 8.4) of the attached device, null when unknown or not iOS. */
    public static Double getIosVersion(String serial) {
        Device device = DeviceManager.getInstance().getDevice(serial);
        if (device == null || device.getDeviceType() != DeviceType.IOS || device.getVersion() == null) {
            return null;
        }
        Matcher m = MAJOR_MINOR.matcher(device.getVersion().trim());
        // "8.4.1" gives 8.4, "10" gives 10.0, and a version not starting with a digit, such as
        // "beta", gives null.
        return m.find() ? Double.valueOf(m.group()) : null;
    }
}
