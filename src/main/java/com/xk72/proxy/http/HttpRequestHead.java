package com.xk72.proxy.http;

/**
 * The head of a request as the client sent it.
 */
public class HttpRequestHead {
}
