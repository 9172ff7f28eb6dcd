/*
 * Gates reads from the client endpoint: a frame is read only while the handler's read limiter does
 * not say stop or streams are still active, and a null result ends the caller's loop.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.http2.Http2ProxyHandler.Http2EndPoint;

import java.io.IOException;

final class ClientFrameReader implements FrameReader {

	private Http2ProxyHandler handler;

	ClientFrameReader(Http2ProxyHandler handler) {
		this.handler = handler;
	}

	@Override
	public final Frame readFrame(Http2EndPoint endPoint, byte[] frameBuffer) throws IOException {
		try {
			if(!handler.readLimiter.shouldStop(true) || handler.streams.getActiveCount() > 0)
				return Frame.read(endPoint.inputStream, frameBuffer);
			return null;
		} finally {
			// The limiter is released after every attempt, whether the read ran, returned null or
			// threw.
			handler.readLimiter.release();
		}
	}
}
