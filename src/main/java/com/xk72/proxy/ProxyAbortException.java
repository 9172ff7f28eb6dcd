/*
 * A ProxyException that takes only a message, with no cause.
 */
package com.xk72.proxy;

public class ProxyAbortException extends ProxyException {
   public ProxyAbortException(String message) {
      super(message);
   }
}
