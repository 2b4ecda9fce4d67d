/*
 * Checks IosScreenshotReader.captureScreenshot against the screens of IOS16-0002 and IOS8-0003
 * pixel by pixel, with an explicit or looked-up iOS version. It also checks that an unknown device
 * and short raw data are refused.
 */
package com.torlelin.image.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torlelin.device.DeviceManager;
import com.torlelin.device.ios.ExperideviceLibrary;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class IosScreenshotReaderTest {

    /**
     * Compares full ARGB values, alpha included, and names the first differing pixel's
     * coordinates.
     */
    private static void assertSamePixels(BufferedImage expected, BufferedImage actual) {
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                assertEquals(expected.getRGB(x, y), actual.getRGB(x, y), "pixel " + x + "," + y);
            }
        }
    }

    private static BufferedImage capture(String serial, Double version) {
        // Wraps the serial in an experi_screenshotr_t handle and also passes the same serial on
        // its own.
        return IosScreenshotReader.captureScreenshot(new ExperideviceLibrary.experi_screenshotr_t(serial), version, serial);
    }

    @Test
    void readsEncodedScreenFromIos9AndLater() {
        assertSamePixels(DeviceManager.getInstance().getDevice("IOS16-0002").getPhone().screen(), capture("IOS16-0002", 16.4));
    }

    @Test
    void decodesRawScreenBefore9WithVersionLookedUp() {
        // no version given: the reader asks IosDeviceUtils (8.4) and takes the raw path
        assertSamePixels(DeviceManager.getInstance().getDevice("IOS8-0003").getPhone().screen(), capture("IOS8-0003", null));
    }

    @Test
    void refusesUnknownDeviceAndTruncatedRawData() {
        InternalException e = assertThrows(InternalException.class, () -> capture("NO-SUCH-UDID", 16.0));
        // The failure carries the DEVICE_INTERACTION code rather than a user input code.
        assertEquals(InternalException.DEVICE_INTERACTION, e.getCode());
        byte[] header = {2, 0, 0, 0, 2, 0, 0, 0, 1, 2, 3, 4};
        // RawImageDecoder must refuse this short byte array with an InternalException.
        assertThrows(InternalException.class, () -> new RawImageDecoder(header).decode());
    }
}
