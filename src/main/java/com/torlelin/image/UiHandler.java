/*
 * Exposes the platform of the device whose user interface is handled.
 */
package com.torlelin.image;

import com.torlelin.device.DeviceType;

/**
 * Handles the user interface of the device under test.
 */
public interface UiHandler {

    DeviceType getDeviceType();
}
