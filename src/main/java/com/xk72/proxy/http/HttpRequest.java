package com.xk72.proxy.http;

/**
 * A request read from the client.
 */
public class HttpRequest extends HttpRequestHead {
}
