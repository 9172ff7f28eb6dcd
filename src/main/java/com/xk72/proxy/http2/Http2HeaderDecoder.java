/*
 * Reassembles an HTTP/2 header block from a HEADERS or PUSH_PROMISE frame and any CONTINUATION
 * frames that follow it. Each frame's block fragment is appended to a buffer. When a frame carries
 * END_HEADERS, the whole block goes through one long-lived HPACK decoder into the collector. The
 * HPACK dynamic table lives across blocks, so one instance must see every block of its connection
 * direction, in order.
 */
package com.xk72.proxy.http2;

import com.twitter.hpack.Decoder;
import lombok.SneakyThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;

public final class Http2HeaderDecoder {
	
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	/**
	 * 4096 is the HTTP/2 initial header table size; setMaxHeaderTableSize changes it when the
	 * peer's SETTINGS arrive.
	 */
	private final Decoder decoder = new Decoder(Integer.MAX_VALUE, 4096);
	private final Http2HeaderCollector listener = new Http2HeaderCollector();
	
	private Frame.Type frameType = null;
	private boolean endStream = false;
	private int promisedStreamId = -1;
	private long rawSize = 0;
	private Date receiveTime = null;
	
	public final void setMaxHeaderTableSize(int size) {
		decoder.setMaxHeaderTableSize(size);
	}
	
	public final Http2Fields decode(Frame frame) {
		// END_HEADERS flag
		final boolean endHeaders = frame.hasFlag(Frame.FLAG_END_HEADERS);
		final byte[] fragment = frame.getBytes();
		// Frame bytes include the 9-byte frame header, so the payload starts at offset 9.
		int pos = 9;
		int len = fragment.length-pos;
		
		// Counts the whole payload, including padding, priority and promised-id bytes, summed over
		// all frames of the block.
		rawSize += len;
		if (receiveTime == null)
			receiveTime = new Date();
		
		switch (frame.getType()) {
			// A CONTINUATION frame keeps the frameType and endStream set by the HEADERS or
			// PUSH_PROMISE frame that opened the block.
			case CONTINUATION:
				break;
			case HEADERS:
				this.frameType = frame.getType();
				// END_STREAM flag
				this.endStream = frame.hasFlag(Frame.FLAG_END_STREAM);
				
				// PADDED flag
				if (frame.hasFlag(Frame.FLAG_PADDED)) {
					int pad = fragment[pos] & 0xFF; pos++;
					// Example: a 20-byte payload with pad 3 leaves 20−3−1 = 16 bytes, with pos
					// moved past the pad-length byte to 10; PRIORITY then gives pos 15 and len 11.
					len = len-pad-1;
				}
				
				this.promisedStreamId = -1;
				// PRIORITY flag
				if (frame.hasFlag(Frame.FLAG_PRIORITY)) { // Priority is ignored.
					// Skips the 4-byte stream dependency and the 1-byte weight.
					pos += 5;
					len -= 5;
				}
				break;
			case PUSH_PROMISE:
				this.frameType = frame.getType();
				this.endStream = false;
				
				// PADDED flag
				if (frame.hasFlag(Frame.FLAG_PADDED)) {
					int pad = fragment[pos] & 0xFF; pos++;
					len = len-pad-1;
				}
				
				// The promised stream id occupies the 4 bytes that follow the optional pad length.
				this.promisedStreamId = Frame.readStreamId(fragment, pos); pos += 4;
				len -= 4;
				break;
			default:
				throw new IllegalArgumentException("Invalid frame type: " + frame.getType());
		}
		
		// Catches padding or prefixes longer than the payload before buffer.write is given a
		// negative length.
		if (len < 0 || pos > fragment.length)
			throw new IllegalArgumentException("Invalid frame length: " + frame.getType());
		
		appendFragment(fragment, pos, len);
		if (endHeaders)
			return flushHeaders();
		return null;
	}
	
	private void appendFragment(byte[] input, int offset, int length) {
		buffer.write(input, offset, length);
	}
	
	@SneakyThrows
	private Http2Fields flushHeaders() {
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(buffer.toByteArray());
			decoder.decode(in, listener);
			decoder.endHeaderBlock();
			Http2Fields fields = listener.toFields();
			fields.setPushPromise(isPushPromise());
			fields.setRawSize(rawSize);
			fields.setReceiveTime(receiveTime);
			return fields;
		}
		finally {
			// Resetting in finally means a decoding failure still leaves the buffer, size and time
			// empty for the next block.
			buffer.reset();
			
			rawSize = 0;
			receiveTime = null;
		}
	}
	
	public final boolean isEndStream() {
		return endStream;
	}
	
	public final int getPromisedStreamId() {
		return promisedStreamId;
	}
	
	public final boolean isPushPromise() {
		return frameType == Frame.Type.PUSH_PROMISE;
	}
	
}
