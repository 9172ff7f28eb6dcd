package com.xk72.proxy;

/**
 * A connection to the proxy's own client.
 */
public interface LocalConnection extends ProxyConnection {
}
