/*
 * Immutable holder of the three report settings; none of them is checked for null here.
 */
package com.torlelin.image.agent.appium.backend.config;

/**
 * What the report of a session is written as: its format, its directory and the test name.
 */
public class ReportOptions {
    public final String format;
    public final String directory;
    public final String testName;

    public ReportOptions(String format, String directory, String testName) {
        this.format = format;
        this.directory = directory;
        this.testName = testName;
    }
}
