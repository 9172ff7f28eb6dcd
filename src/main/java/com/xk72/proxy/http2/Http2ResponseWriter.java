/*
 * Presents one HTTP/2 stream's server side as a RemoteConnection. Reads and writes go to the
 * stream's own input and output, and throttling goes to the CONNECT connection. Events sent are
 * stamped with the CONNECT event's remote address and handed to the listener. It always reports
 * itself alive and established, accepts no further events and is not socket backed.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.RemoteConnection;
import com.xk72.proxy.http.ConnectRemoteConnection;

import java.io.IOException;

/**
 * The remote side of one stream's exchange: the stream's frames to and from the server, over the
 * connection that the CONNECT opened.
 */
public final class Http2ResponseWriter implements RemoteConnection {

	private final ConnectRemoteConnection remoteConnection;
	private final ProxyEvent connectEvent;
	private final boolean firstStream;
	private final Http2InputStream in;
	private final Http2OutputStream out;
	private final Http2EventListener listener;

	public Http2ResponseWriter(ConnectRemoteConnection remoteConnection, ProxyEvent connectEvent, boolean firstStream, Http2InputStream in, Http2OutputStream out, Http2EventListener listener) {
		this.remoteConnection = remoteConnection;
		this.connectEvent = connectEvent;
		this.firstStream = firstStream;
		this.in = in;
		this.out = out;
		this.listener = listener;
	}

	final ProxyEvent getConnectEvent() {
		return connectEvent;
	}

	@Override
	public final Http2InputStream getRemoteInput() {
		return in;
	}

	@Override
	public final Http2OutputStream getRemoteOutput() {
		return out;
	}

	@Override
	public final boolean isAlive() {
		return true;
	}

	@Override
	public final boolean isEstablished() {
		return true;
	}

	/** a stream carries one exchange only */
	@Override
	public final boolean acceptsEvent(ProxyEvent event) {
		return false;
	}

	/** The event goes out over the shared connection: only the first stream opened it. */
	@Override
	public final void sendEvent(ProxyEvent event) {
		event.setRemoteAddress(connectEvent.getRemoteAddress());
		// Only the first stream opened the shared connection, so the events of every later stream
		// are marked as kept alive.
		event.setKeptAlive(!firstStream);
		listener.onEvent(event);
	}

	@Override
	public final void receiveEvent(ProxyEvent event) {
	}

	@Override
	public final boolean isSocketBacked() {
		return false;
	}

	@Override
	public final void close() throws IOException {
		// The output is closed in a finally block, so it is closed even when closing the input
		// throws.
		try {
			in.close();
		} finally {
			out.close();
		}
	}

	@Override
	public final void throttle() throws IOException {
		remoteConnection.throttle();
	}

	@Override
	public final void onDisconnect() {
	}

	@Override
	public final boolean hasPendingBytes() {
		// An IOException from available() is reported as no pending bytes rather than thrown.
		try {
			return in.available() > 0;
		} catch (IOException e) {
			return false;
		}
	}
}
