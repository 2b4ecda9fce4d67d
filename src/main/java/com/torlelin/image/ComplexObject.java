/*
 * Wraps the properties of one repository object and answers which search strategies it supports
 * and with what selector. The platformKey switch maps each device type to its property key, with
 * IOS and IOS_APP sharing "ios", so an iOS app and an iOS device use the same selector. Native
 * selectors are split into a strategy key and a value: callers take the key from
 * getNativeSelectorKey and the stripped value from getNativeSelector, which computes the key
 * itself to know how much to cut.
 */
package com.torlelin.image;

import com.torlelin.device.DeviceType;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * An object of the repository: the ways it can be found, read from its properties file. Keys:
 * image (a PNG, relative to the object's file), android, ios, blackberry, wp8 (native selectors),
 * web (web view selector) and hybrid (hybrid selector). A selector is "key=value" such as
 * "xpath=//*[@text='OK']" or "text=OK"; one starting with "/" or "(" is an xpath.
 */
public class ComplexObject {
    private final String name;
    private final File directory;
    /**
     * Loaded by the repository; this class only reads it.
     */
    private final Properties elements;

    public ComplexObject(String name, File directory, Properties elements) {
        this.name = name;
        this.directory = directory;
        this.elements = elements;
    }

    public String getName() {
        return name;
    }

    public boolean hasImageElement() {
        return elements.containsKey("image");
    }

    public boolean hasWebViewElement() {
        return elements.containsKey("web");
    }

    public boolean hasAndroidNativeElement() {
        return elements.containsKey(platformKey(DeviceType.ANDROID));
    }

    public boolean hasIosNativeElement() {
        return elements.containsKey(platformKey(DeviceType.IOS));
    }

    public boolean hasBlackBerryNativeElement() {
        return elements.containsKey(platformKey(DeviceType.BB));
    }

    public boolean hasWp8NativeElement() {
        return elements.containsKey(platformKey(DeviceType.WP8));
    }

    public boolean hasHybridElement() {
        return elements.containsKey("hybrid");
    }

    public String getWebViewSelector() {
        return elements.getProperty("web");
    }

    public String getHybridSelector() {
        return elements.getProperty("hybrid");
    }

    /**
     * The strategy of the native selector for the device type ("xpath", "text", ...), null without one.
     */
    public String getNativeSelectorKey(DeviceType type) {
        String selector = elements.getProperty(platformKey(type));
        if (selector == null) {
            return null;
        }
        int equals = selector.indexOf('=');
        return equals < 0 || selector.startsWith("/") || selector.startsWith("(") ? "xpath" : selector.substring(0, equals);
    }

    /**
     * The native selector for the device type: an xpath selector as written (NativeSearchThread strips
     * "xpath=" and puts the key back), any other selector without its key; null without one.
     */
    public String getNativeSelector(DeviceType type) {
        String selector = elements.getProperty(platformKey(type));
        String key = getNativeSelectorKey(type);
        // "text=OK" loses "text=" and gives "OK"; for an xpath the whole string is returned, so
        // "xpath=//a" keeps its prefix.
        return selector == null || key.equals("xpath") ? selector : selector.substring(key.length() + 1);
    }

    /**
     * The object's image, read from its PNG file.
     */
    public BufferedImage getImage() {
        // The image path is resolved against the folder of the object's own file; call this only
        // when hasImageElement is true.
        File file = new File(directory, elements.getProperty("image"));
        try {
            BufferedImage image = ImageIO.read(file);
            // ImageIO.read returns null when no installed reader recognises the file, so that case
            // becomes an IOException and gets the same unchecked wrapping.
            if (image == null) {
                throw new IOException("not an image");
            }
            return image;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the image of " + name + ": " + file + " (" + e.getMessage() + ")", e);
        }
    }

    private static String platformKey(DeviceType type) {
        // The switch covers every DeviceType constant, so a new constant without a case here stops
        // compiling.
        return switch (type) {
            case ANDROID -> "android";
            case IOS, IOS_APP -> "ios";
            case BB -> "blackberry";
            case WP8 -> "wp8";
        };
    }
}
