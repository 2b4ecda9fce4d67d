/*
 * The single entry point through which a created command runs and returns its outcome.
 */
package com.torlelin.image.agent.appium.backend.commands;

public interface Command {
    CommandResult execute();
}
