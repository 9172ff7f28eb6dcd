package com.xk72.proxy.client;

import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.proxy.ProxyTransaction;

/**
 * A client's connection to the proxy as seen by the remote connections opened for it.
 */
public interface ClientConnection {
   /**
    * Remote connections read the upstream proxy and throttle settings from here each time they
    * open.
    */
   ProxyConfiguration getConfiguration();

   /**
    * The exchange currently served on this connection; remote connections fire their events on it.
    */
   ProxyTransaction getTransaction();
}
