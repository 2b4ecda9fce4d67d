/*
 * Names the kind of search sent with an element query to the device controller.
 */
package com.torlelin.image;

/**
 * What an element query searches: the native UI, the web view, a hybrid view or the screen image.
 */
public enum QueryType {
    NATIVE, WEB, HYBRID, IMAGE
}
