/*
 * Reads the next frame for an endpoint; a null result ends FrameHandler's read loop.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.http2.Http2ProxyHandler.Http2EndPoint;

import java.io.IOException;

public interface FrameReader {
	Frame readFrame(Http2EndPoint endPoint, byte[] frameBuffer) throws IOException;
}
