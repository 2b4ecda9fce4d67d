/*
 * Immutable pair of int screen coordinates, plus the TouchAction it was read from.
 */
package com.torlelin.image.agent.appium.backend.commands.deviceactions;

class TouchPoint {
    public final int x;
    public final int y;
    final TouchAction owner;

    TouchPoint(TouchAction owner, int x, int y) {
        this.owner = owner;
        this.x = x;
        this.y = y;
    }
}
