/*
 * A mutable holder for one parsed command. Its public method name and parameter map are filled in
 * after construction; the server it belongs to is fixed at creation.
 */
package com.torlelin.image.agent;

import java.util.Map;

/**
 * Holds a method name and its parameter map. toString includes both fields.
 */
class ParsedCommand {

    public String methodName;
    public Map<String, Object> parameters;
    /**
     * Set once by the constructor and left out of toString.
     */
    final AppiumServer agent;

    ParsedCommand(AppiumServer agent) {
        this.agent = agent;
    }

    @Override
    public String toString() {
        return "AppiumCommand {" +
                "methodName='" + methodName + '\'' +
                ", parameters=" + parameters +
                '}';
    }
}
