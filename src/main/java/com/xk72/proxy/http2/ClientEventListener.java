/*
 * Forwards every proxy event it receives, unchanged, to the shared handler's handleEvent method.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.ProxyEvent;

final class ClientEventListener implements Http2EventListener {

	private Http2ProxyHandler handler;

	ClientEventListener(Http2ProxyHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onEvent(ProxyEvent event) {
		handler.handleEvent(event);
	}
}
