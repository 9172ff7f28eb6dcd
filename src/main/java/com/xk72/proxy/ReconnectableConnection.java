package com.xk72.proxy;

import java.io.IOException;

/**
 * ConnectRemoteConnection implements this by reconnecting, including TLS.
 */
public interface ReconnectableConnection {
   /**
    * Drops the current connection and connects again for the event.
    */
   void resetEvent(ProxyEvent event) throws ProxyException, IOException;
}
