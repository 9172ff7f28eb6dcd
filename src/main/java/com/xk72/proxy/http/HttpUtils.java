/*
 * Holds a checked exception for unsupported protocols; the class itself cannot be instantiated.
 */
package com.xk72.proxy.http;

public final class HttpUtils {
   private HttpUtils() {
   }

   public static class UnsupportedProtocolException extends Exception {
      public UnsupportedProtocolException(String message) {
         super(message);
      }
   }
}
