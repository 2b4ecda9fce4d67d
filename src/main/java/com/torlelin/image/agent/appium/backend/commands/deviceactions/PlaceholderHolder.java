/*
 * Declares an empty package-private class with no members.
 */
package com.torlelin.image.agent.appium.backend.commands.deviceactions;

class PlaceholderHolder {
}
