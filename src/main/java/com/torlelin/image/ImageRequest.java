package com.torlelin.image;

/**
 * A request for an image, sent through an agent bridge.
 */
public class ImageRequest {
}
