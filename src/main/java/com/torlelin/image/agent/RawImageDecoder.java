/*
 * Decodes a raw screen buffer into an ARGB image after checking that its header and its length
 * agree.
 */
package com.torlelin.image.agent;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Decodes the raw screen form that iOS devices before version 9 deliver: width and height as
 * little-endian 32-bit ints, then one little-endian 32-bit ARGB int per pixel, row by row.
 */
public class RawImageDecoder {

    private final byte[] data;

    public RawImageDecoder(byte[] data) {
        this.data = data;
    }

    public BufferedImage decode() {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Reading the width requires both header ints, 8 bytes. With fewer, width stays 0 and the
        // check below rejects the data rather than getInt throwing BufferUnderflowException.
        int width = buffer.remaining() >= 8 ? buffer.getInt() : 0;
        int height = buffer.remaining() >= 4 ? buffer.getInt() : 0;
        // What follows the header must be exactly four bytes per pixel. For example, a 2x3 image
        // needs 24 bytes after the 8-byte header, 32 in all; any extra or missing byte is
        // rejected.
        if (width <= 0 || height <= 0 || buffer.remaining() != 4L * width * height) {
            throw new InternalException(null, "Raw screen data of " + data.length + " bytes does not hold a "
                    + width + "x" + height + " image", InternalException.DEVICE_INTERACTION);
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixels are read in buffer order, row by row. For a TYPE_INT_ARGB image, setRGB
                // stores each int as its ARGB value.
                image.setRGB(x, y, buffer.getInt());
            }
        }
        return image;
    }
}
