/*
 * A class with no members and no behavior.
 */
package com.torlelin.image.agent.appium.backend.commands;

class EmptyHolder {}
