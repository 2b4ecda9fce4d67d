/*
 * A holder for element attributes; the map is kept as passed in, with no copy and no null check.
 */
package com.torlelin.image;

import java.util.Map;

/**
 * The attributes of an element as last read from the device.
 */
public class ElementData {
    public final Map<String, String> attributes;

    public ElementData(Map<String, String> attributes) {
        this.attributes = attributes;
    }
}
