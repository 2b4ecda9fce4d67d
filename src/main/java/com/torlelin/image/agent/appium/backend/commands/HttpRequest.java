/*
 * Immutable pair of an HTTP method and a URL, built through get, post or delete. getMethodName
 * returns the enum constant's name, so a post request reports "post".
 */
package com.torlelin.image.agent.appium.backend.commands;

public class HttpRequest {
    final HttpMethod method;
    final String url;

    public HttpRequest(HttpMethod method, String url) {
        this.method = method;
        this.url = url;
    }

    public static HttpRequest get(String url) {
        return new HttpRequest(HttpMethod.get, url);
    }

    public static HttpRequest post(String url) {
        return new HttpRequest(HttpMethod.post, url);
    }

    public static HttpRequest delete(String url) {
        return new HttpRequest(HttpMethod.delete, url);
    }

    public String getMethodName() {
        return method.name();
    }

    public String getUrl() {
        return url;
    }
}
