/*
 * Passes every proxy event from the server side straight to the shared handler's handleEvent.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.ProxyEvent;

final class ServerEventListener implements Http2EventListener {

	private Http2ProxyHandler handler;

	ServerEventListener(Http2ProxyHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onEvent(ProxyEvent event) {
		handler.handleEvent(event);
	}
}
