/*
 * Pairs a screen rectangle with the tree element found there, if any.
 */
package com.torlelin.image;

import java.awt.Point;
import java.awt.Rectangle;

import org.w3c.dom.Element;

/**
 * Where an identified element lies on the screen.
 */
public class ElementPosition {
    public final Rectangle bounds;
    /** The element of the device's element tree found there; null where only the image matched. */
    public final Element element;

    public ElementPosition(Rectangle bounds) {
        this(bounds, null);
    }

    public ElementPosition(Rectangle bounds, Element element) {
        this.bounds = bounds;
        this.element = element;
    }

    public Point getCenter() {
        // Center coordinates are truncated: bounds (10, 20, 5, 5) have center 12.5, 22.5, giving
        // the point (12, 22).
        return new Point((int) bounds.getCenterX(), (int) bounds.getCenterY());
    }
}
