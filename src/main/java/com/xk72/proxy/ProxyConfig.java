package com.xk72.proxy;

/**
 * When an upstream proxy is used, ConnectRemoteConnection casts the current transaction to this
 * type.
 */
public interface ProxyConfig {
   /**
    * Credentials for the upstream proxy used for the scheme, or null when there is none.
    */
   ProxyCredentials findCredentials(String scheme);
}
