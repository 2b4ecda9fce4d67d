/*
 * Encodes the image it was given into PNG bytes in memory; each call to pngEncode produces a fresh
 * array.
 */
package com.torlelin.image.agent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Encodes an image as PNG.
 */
public class PngEncoder {
    private final BufferedImage image;

    public PngEncoder(BufferedImage image) {
        this.image = image;
    }

    public byte[] pngEncode() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false instead of throwing when no registered writer handles the
        // image. That case becomes an IOException rather than returning empty bytes.
        if (!ImageIO.write(image, "png", out)) {
            throw new IOException("No PNG writer for the image");
        }
        return out.toByteArray();
    }
}
