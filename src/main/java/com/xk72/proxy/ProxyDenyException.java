/*
 * A ProxyException with a message only; thrown when the address filter rejects a target.
 */
package com.xk72.proxy;

public class ProxyDenyException extends ProxyException {
   public ProxyDenyException(String message) {
      super(message);
   }
}
