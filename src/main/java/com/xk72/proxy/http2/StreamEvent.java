/*
 * Pairs a decoded header block with whether it ends the stream; Http2InputStream queues these for
 * readFields.
 */
package com.xk72.proxy.http2;

final class StreamEvent {
	private final Http2Fields fields;
	private final boolean endOfStream;

	public StreamEvent(Http2Fields fields, boolean endOfStream) {
		this.fields = fields;
		this.endOfStream = endOfStream;
	}

	public final Http2Fields getFields() {
		return fields;
	}

	public final boolean isEndOfStream() {
		return endOfStream;
	}
}
