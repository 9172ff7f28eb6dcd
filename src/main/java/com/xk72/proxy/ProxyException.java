/*
 * Checked base exception for the proxy, with an optional cause; two subclasses extend it.
 */
package com.xk72.proxy;

public class ProxyException extends Exception {
   public ProxyException(String message) {
      super(message);
   }

   public ProxyException(String message, Throwable cause) {
      super(message, cause);
   }
}
