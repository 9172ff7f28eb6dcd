/*
 * The upstream side of a proxied connection: its proxy-specific streams, liveness and
 * establishment checks, event exchange, throttling and closing.
 */
package com.xk72.proxy;

import com.xk72.proxy.io.ProxyInputStream;
import com.xk72.proxy.io.ProxyOutputStream;

import java.io.IOException;

public interface RemoteConnection {
   public ProxyInputStream getRemoteInput();

   public ProxyOutputStream getRemoteOutput();

   public boolean isAlive() throws IOException;

   public boolean isEstablished();

   public boolean acceptsEvent(ProxyEvent event);

   public void sendEvent(ProxyEvent event) throws ProxyException, IOException;

   public void receiveEvent(ProxyEvent event);

   /**
    * Lets callers tell socket-backed connections apart from others.
    */
   public boolean isSocketBacked();

   public void close() throws IOException;

   public void throttle() throws IOException;

   public void onDisconnect();

   public boolean hasPendingBytes();
}
