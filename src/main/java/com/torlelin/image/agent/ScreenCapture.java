/*
 * An immutable holder that passes one captured image from the controller to the code that saves
 * it. getImage returns the same image object it was given.
 */
package com.torlelin.image.agent;

import java.awt.image.BufferedImage;

/**
 * A picture of a device screen as the controller took it, ready to be saved (Controller.saveImage).
 */
public class ScreenCapture {
    private final BufferedImage image;

    public ScreenCapture(BufferedImage image) {
        this.image = image;
    }

    public BufferedImage getImage() {
        return image;
    }
}
