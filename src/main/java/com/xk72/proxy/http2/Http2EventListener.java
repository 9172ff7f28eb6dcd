/*
 * Callback that Http2ResponseWriter.sendEvent hands every outgoing stream event to.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.ProxyEvent;

interface Http2EventListener {
	void onEvent(ProxyEvent event);
}
