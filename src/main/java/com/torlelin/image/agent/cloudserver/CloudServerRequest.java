/*
 * Both execute and getFailureResult answer an untyped Object, so the caller casts to the result
 * type it expects.
 */
package com.torlelin.image.agent.cloudserver;

/**
 * One request to the cloud server: execute answers the server's result, or the request's failure
 * result when the server cannot answer.
 */
public interface CloudServerRequest {

    Object execute();

    Object getFailureResult(Throwable t);
}
