/*
 * Splits an HTTP/1 request line into method, target and optional version once, at construction,
 * and keeps the three parts immutable.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.ProxyException;

/**
 * An HTTP/1 request line such as "GET /path HTTP/1.1".
 */
public class RequestLine {
   private final String method;
   private final String target;
   private final String version;

   public RequestLine(String line) throws ProxyException {
      // Runs of spaces count as one separator, so "GET  /x" gives two parts; a blank line gives
      // one part and is rejected.
      String[] p = line.trim().split(" +");
      if (p.length < 2 || p.length > 3)
         throw new ProxyException("Invalid request line: " + line);
      method = p[0];
      target = p[1];
      version = p.length > 2 ? p[2] : null;
   }

   public String getMethod() {
      return method;
   }

   public String getTarget() {
      return target;
   }

   public String getDestination() {
      return target;
   }

   /**
    * null for an HTTP/0.9 line.
    */
   public String getVersion() {
      return version;
   }
}
