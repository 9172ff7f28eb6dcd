/*
 * Presents one HTTP/2 stream as a ProxyConnection. Addresses and ports come from the underlying
 * connection, while input and output are the stream's own Http2InputStream and Http2OutputStream.
 * It reports http/1.1 as its negotiated protocol. Closing it closes only the two stream objects,
 * not the delegate, and any reported failure resets the input stream with error code 2.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.ProxyConnection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.io.ProxyInputStream;
import com.xk72.proxy.io.ProxyOutputStream;

import java.io.IOException;
import java.net.InetAddress;

public final class Http2Connection implements ProxyConnection {

	/**
	 * The underlying connection, used only for address and port queries.
	 */
	private final ProxyConnection delegate;
	private final Http2InputStream inputStream;
	private final Http2OutputStream outputStream;

	public Http2Connection(ProxyConnection delegate, Http2InputStream inputStream, Http2OutputStream outputStream) {
		this.delegate = delegate;
		this.inputStream = inputStream;
		this.outputStream = outputStream;
	}

	public final Http2InputStream getInputStream() {
		return inputStream;
	}

	public final Http2OutputStream getOutputStream() {
		return outputStream;
	}

	@Override
	public final InetAddress getLocalAddress() {
		return delegate.getLocalAddress();
	}

	@Override
	public final int getLocalPort() {
		return delegate.getLocalPort();
	}

	@Override
	public final InetAddress getRemoteAddress() {
		return delegate.getRemoteAddress();
	}

	@Override
	public final int getRemotePort() {
		return delegate.getRemotePort();
	}

	@Override
	public final void close() throws IOException {
		inputStream.close();
		outputStream.close();
	}

	@Override
	public final String getNegotiatedProtocol() {
		return "http/1.1";
	}

	@Override
	public final void reportFailure(ProxyEvent event, int timeoutType, String reason, Exception exception, boolean isConnected, boolean isTunnel) {
		inputStream.reset(2); // INTERNAL_ERROR
	}

	public final ProxyOutputStream getProxyOutput() {
		return outputStream;
	}

	public final ProxyInputStream getProxyInput() {
		return inputStream;
	}
}
