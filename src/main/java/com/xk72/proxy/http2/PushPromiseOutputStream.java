/*
 * Sends a server push. Its headers go out as a PUSH_PROMISE on the parent stream through the
 * header endpoint, with the promised stream id written before the header block, and any body write
 * throws. Example: a 20-byte header block becomes 24 bytes, with the id in the first 4.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.http2.Http2ProxyHandler.Http2EndPoint;

public final class PushPromiseOutputStream extends Http2OutputStream {

	/**
	 * The stream on which the PUSH_PROMISE frame is sent.
	 */
	private final int parentStreamId;
	private final Http2InputStream promisedStream;
	private final Http2EndPoint headerEndPoint;
	
	public PushPromiseOutputStream(FlowController flowController, int streamId, int parentStreamId, Http2InputStream inputStream, Http2EndPoint endPoint, Http2InputStream promisedStream, Http2EndPoint headerEndPoint) {
		super(flowController, streamId, inputStream, endPoint);
		this.parentStreamId = parentStreamId;
		this.promisedStream = promisedStream;
		this.headerEndPoint = headerEndPoint;
	}

	@Override
	protected final boolean shouldEndStream() {
		// The promise ends the stream unless the promised stream has fully drained without an error
		// reset.
		return !(promisedStream.isDrained() && promisedStream.getResetCode() <= 0);
	}

	@Override
	protected final Frame.Type getHeadersFrameType() {
		return Frame.Type.PUSH_PROMISE;
	}
	
	@Override
	protected final int getHeaderStreamId() {
		return parentStreamId;
	}

	@Override
	protected final Http2EndPoint getHeaderEndPoint() {
		return headerEndPoint;
	}
	
	@Override
	protected final byte[] encodeHeaderBlock(byte[] block) {
		byte[] fragment = new byte[block.length + 4];
		Frame.writeStreamId(fragment, 0, getStreamId());
		System.arraycopy(block, 0, fragment, 4, block.length);
		return fragment;
	}

	@Override
	public final void write(byte[] b, int off, int len) {
		throw new IllegalStateException("Push promise requests can't have bodies");
	}
}
