/*
 * The private constructor keeps the class from being instantiated.
 */
package com.torlelin.image.agent.cloudserver;

/**
 * The log category under which every cloud server request logs.
 */
public final class RequestLogger {

    private RequestLogger() {
    }
}
