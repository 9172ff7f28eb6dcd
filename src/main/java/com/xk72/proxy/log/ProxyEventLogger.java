/*
 * Receives proxy events for logging, one call per event.
 */
package com.xk72.proxy.log;

import com.xk72.proxy.ProxyEvent;

public interface ProxyEventLogger {
   void logEvent(ProxyEvent event);
}
