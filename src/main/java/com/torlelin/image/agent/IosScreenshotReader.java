/*
 * Takes one screenshot from an iOS device through the native library and turns it into a
 * BufferedImage. The native call fills a pointer and a length, and the bytes are copied into a
 * Java array. The copy is decoded either as an encoded image or as raw pixels, depending on the
 * iOS version, and the native buffer is then freed.
 */
package com.torlelin.image.agent;

import com.torlelin.device.ios.ExperideviceLibrary;
import com.torlelin.device.ios.IosDeviceUtils;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.LongBuffer;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public final class IosScreenshotReader {

    public static BufferedImage captureScreenshot(ExperideviceLibrary.experi_screenshotr_t screenshotr, Double iosVersion, String serialNumber) {

        PointerByReference imageRef = new PointerByReference();
        // One-slot buffer that the native call writes the image length into; size.get() reads it
        // back from index 0.
        LongBuffer size = LongBuffer.allocate(1);

        int errCode = ExperideviceLibrary.get_one_screen(screenshotr, imageRef, size);

        if (errCode != 0) {
            throw new InternalException(null, "Could not acquire image from device, error code: " + errCode,
                    InternalException.DEVICE_INTERACTION);
        }

        Pointer rawPointer = imageRef.getValue();
        byte[] imageBytes = rawPointer.getByteArray(0, (int) size.get());

        // A missing version is looked up by serial number. If that also gives null, the raw pixel
        // decoder is used.
        if (iosVersion == null){
            iosVersion = IosDeviceUtils.getIosVersion(serialNumber);
        }
        BufferedImage image = null;
        if (iosVersion != null && iosVersion >= 9) {
            // iOS 9 and later deliver an encoded image instead of raw pixels
            try {
                image = readImage(imageBytes);
            } catch (IOException ex) {
                Logger.getLogger(IosScreenshotReader.class).error("Could not read image from ios9 device", ex);
            }
        } else{
            image = new RawImageDecoder(imageBytes).decode();
        }
        // The buffer can be freed here because imageBytes holds its own copy of the data.
        ExperideviceLibrary.experifree(rawPointer);
        return image;

    }

    private static BufferedImage readImage(byte[] imageByteArray) throws IOException{
        InputStream is = new ByteArrayInputStream(imageByteArray);
        return ImageIO.read(is);


    }
}
