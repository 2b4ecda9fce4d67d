/*
 * The HTTP verbs a request can carry; the lowercase constant names are returned as they are by
 * getMethodName.
 */
package com.torlelin.image.agent.appium.backend.commands;

enum HttpMethod {
    get,
    post,
    delete
}
