package com.xk72.proxy.http;

/**
 * A request read from the client: its request line and header fields.
 */
public class HttpRequest extends HttpRequestHead {
   private final HttpFields fields;

   public HttpRequest(RequestLine requestLine, HttpFields fields) {
      super(requestLine);
      this.fields = fields;
   }

   public HttpFields getFields() {
      return fields;
   }
}
