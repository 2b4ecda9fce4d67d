/*
 * Holds one touch action: its name and its options as strings, such as x, y, ms, duration and
 * element. Numeric options are parsed as doubles and truncated to int, so "12.7" reads as 12. The
 * is... checks compare the exact, case-sensitive action name.
 */
package com.torlelin.image.agent.appium.backend.commands.deviceactions;

import java.util.Map;
import java.util.Optional;

public class TouchAction {
    public String action;
    public Map<String, String> options;


    protected TouchAction() {
    }

    public String getElementId() {
        Optional<String> optional = findOption("element");
        // Returns an empty string when no element option is present.
        return optional.isPresent() ? optional.get() : "";
    }

    public Optional<String> findOption(String name) {
        return Optional.ofNullable(options.get(name));
    }

    /**
     * Empty unless both x and y are present; the point keeps a reference to this action.
     */
    public Optional<TouchPoint> getPoint() {
        Optional<Integer> x = findInt("x");
        Optional<Integer> y = findInt("y");
        if (x.isPresent() && y.isPresent()) {
            return Optional.of(new TouchPoint(this, x.get(), y.get()));
        }
        return Optional.empty();
    }

    /**
     * Requires the option to be present; when it is absent, Double.parseDouble receives null and
     * throws a NullPointerException.
     */
    public int getInt(String name) {
        return (int) Double.parseDouble(options.get(name));
    }

    public boolean isLongPress() {
        return "longPress".equals(action);
    }

    public boolean isRelease() {
        return "release".equals(action);
    }

    public boolean isMoveTo() {
        return "moveTo".equals(action);
    }

    public boolean isTap() {
        return "tap".equals(action);
    }

    public boolean isWait() {
        return "wait".equals(action);
    }

    public boolean isPress() {
        return "press".equals(action);
    }

    public int getDurationOr(int defaultValue) {
        Optional<Integer> optional = findInt("duration");
        return optional.isPresent() ? optional.get() : defaultValue;
    }

    public Optional<Integer> findInt(String name) {
        if (!options.containsKey(name)) {
            return Optional.empty();
        }
        return Optional.of((int) Double.parseDouble(options.get(name)));
    }

    public boolean isElement() {
        return findOption("element").isPresent();
    }
}
