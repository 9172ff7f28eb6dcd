/*
 * Reads the next frame from the server endpoint while the handler's read limiter does not say stop
 * or streams remain active, and otherwise returns null to end the loop.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.http2.Http2ProxyHandler.Http2EndPoint;

import java.io.IOException;

final class ServerFrameReader implements FrameReader {

	private Http2ProxyHandler handler;

	ServerFrameReader(Http2ProxyHandler handler) {
		this.handler = handler;
	}

	@Override
	public final Frame readFrame(Http2EndPoint endPoint, byte[] frameBuffer) throws IOException {
		if(!handler.readLimiter.shouldStop(false) || handler.streams.getActiveCount() > 0)
			return Frame.read(endPoint.inputStream, frameBuffer);
		return null;
	}
}
