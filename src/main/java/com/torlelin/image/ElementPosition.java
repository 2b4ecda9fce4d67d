package com.torlelin.image;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Where an identified element lies on the screen.
 */
public class ElementPosition {
    public final Rectangle bounds;

    public ElementPosition(Rectangle bounds) {
        this.bounds = bounds;
    }

    public Point getCenter() {
        return new Point((int) bounds.getCenterX(), (int) bounds.getCenterY());
    }
}
