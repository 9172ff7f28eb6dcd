/*
 * A separate IOException type that carries only a message.
 */
package com.xk72.proxy.http;

import java.io.IOException;

public class RemoteServerClosedConnectionException extends IOException {
   public RemoteServerClosedConnectionException(String message) {
      super(message);
   }
}
