package com.xk72.proxy.http;

import com.xk72.proxy.ProxyEvent;

/**
 * Told when an exchange ends early: aborted by the client, or failed with the exception on the event.
 */
public interface EventHandler {
   void eventAborted(ProxyEvent event);

   /**
    * Every caller in HttpProxyHandler sets the event's exception before calling this.
    */
   void eventFailed(ProxyEvent event);
}
