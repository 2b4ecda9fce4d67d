/*
 * Declares an empty abstract base type with no members of its own.
 */
package com.torlelin.image.agent.appium.backend.commands.deviceactions;

public abstract class BaseDeviceCommand{
}
