package com.xk72.proxy.http;

/**
 * The parsed request line of a request as the client sent it.
 */
public class HttpRequestHead {
   private final RequestLine requestLine;

   public HttpRequestHead(RequestLine requestLine) {
      this.requestLine = requestLine;
   }
}
