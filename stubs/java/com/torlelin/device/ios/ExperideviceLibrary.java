package com.torlelin.device.ios;

import com.torlelin.device.bridge.DeviceBridge;
import com.torlelin.device.bridge.Phone;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;

import javax.imageio.ImageIO;

/**
 * Stand-in for the native iOS device library (its screenshot service). It hands over the current
 * screen of the stand-in iOS phone in native memory: PNG bytes from iOS 9 on; before 9 the raw form
 * read by RawImageDecoder: width and height as little-endian 32-bit ints, then one little-endian
 * 32-bit ARGB int per pixel, row by row.
 */
public final class ExperideviceLibrary {

    /** The phone is not attached or is not an iOS phone. */
    public static final int ERROR_NO_DEVICE = -1;
    /** The screen could not be encoded. */
    public static final int ERROR_ENCODE = -2;

    private ExperideviceLibrary() {
    }

    /** A screenshot service opened on the device with this udid. */
    public static class experi_screenshotr_t {

        private final String udid;

        public experi_screenshotr_t(String udid) {
            this.udid = udid;
        }
    }

    /** Allocates the picture of the current screen into image (free it with experifree); its size goes to size[0]. */
    public static int get_one_screen(experi_screenshotr_t screenshotr, PointerByReference image, LongBuffer size) {
        Phone phone = DeviceBridge.getInstance().find(screenshotr.udid);
        if (phone == null || !"ios".equals(phone.attributes().get("os"))) {
            return ERROR_NO_DEVICE;
        }
        BufferedImage screen = phone.screen();
        byte[] bytes;
        if (Integer.parseInt(phone.attributes().get("version").split("\\.")[0]) >= 9) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(screen, "png", png);
            } catch (IOException e) {
                return ERROR_ENCODE;
            }
            bytes = png.toByteArray();
        } else {
            ByteBuffer raw = ByteBuffer.allocate(8 + 4 * screen.getWidth() * screen.getHeight()).order(ByteOrder.LITTLE_ENDIAN);
            raw.putInt(screen.getWidth()).putInt(screen.getHeight());
            for (int y = 0; y < screen.getHeight(); y++) {
                for (int x = 0; x < screen.getWidth(); x++) {
                    raw.putInt(screen.getRGB(x, y));
                }
            }
            bytes = raw.array();
        }
        Pointer memory = new Pointer(Native.malloc(bytes.length));
        memory.write(0, bytes, 0, bytes.length);
        image.setValue(memory);
        size.put(0, bytes.length);
        return 0;
    }

    public static void experifree(Pointer memory) {
        Native.free(Pointer.nativeValue(memory));
    }
}
