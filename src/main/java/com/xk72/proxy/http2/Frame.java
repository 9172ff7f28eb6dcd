/*
 * Represents one HTTP/2 frame as its complete wire bytes, a 9-byte header followed by the payload,
 * and moves frames to and from a proxy end point. A frame is either built from a type, flags,
 * stream id and a payload slice, or wrapped around bytes that read pulls off an input stream. Both
 * paths produce the same header layout, so the getters and send work on either kind. Static
 * helpers read and write big-endian integers and 31-bit stream ids inside byte arrays. send
 * serializes writes per end point by locking that end point's output stream.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.http2.Http2ProxyHandler.Http2EndPoint;
import com.xk72.proxy.io.ProxyInputStream;
import com.xk72.proxy.io.ProxyOutputStream;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Frame {

	/** Frame types in wire order: the ordinal is the type code. */
	public enum Type {
		/**
		 * The order must match the HTTP/2 type codes, because getType and both readers map a code
		 * to a constant by ordinal; for example, SETTINGS is ordinal 4 and travels as type byte
		 * 0x04.
		 */
		DATA, HEADERS, PRIORITY, RST_STREAM, SETTINGS, PUSH_PROMISE, PING, GOAWAY, WINDOW_UPDATE, CONTINUATION;

		public byte getType() {
			return (byte) ordinal();
		}
	}

	private static final Logger logger = Logger.getLogger(Frame.class.getName());

	/**
	 * Largest value the 24-bit length field can carry: 2^24 - 1 = 16777215 bytes.
	 */
	private static int MAX_FRAME_SIZE = (1 << 24) - 1;
	private static int FRAME_HEADER_SIZE = 9;

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * FLAG_END_STREAM and FLAG_ACK share bit 0x01, so which one applies depends on the type of the
	 * frame being checked.
	 */
	static final byte FLAG_END_STREAM = 0x01;
	static final byte FLAG_END_HEADERS = 0x04;
	static final byte FLAG_PADDED = 0x08;
	static final byte FLAG_PRIORITY = 0x20;
	static final byte FLAG_ACK = 0x01;

	/**
	 * Spells each byte as two uppercase hex digits, high nibble first, so 0x5A becomes '5','A' and
	 * the result is twice the frame's byte length.
	 */
	private static char[] toHexChars(Frame frame) {
		char[] hexChars = new char[frame.bytes.length << 1];
		int i = 0;
		for (byte b : frame.bytes) {
			hexChars[i++] = HEX_DIGITS[(b >> 4) & 0x0F];
			hexChars[i++] = HEX_DIGITS[b & 0x0F];
		}
		return hexChars;
	}

	public static void send(Http2EndPoint endPoint, Frame frame) throws IOException {
		ProxyOutputStream outputStream = endPoint.getOutputStream();
		// Locking the end point's output stream keeps each frame's bytes contiguous when several
		// streams send on the same connection.
		synchronized (outputStream) {
			if (logger.isLoggable(Level.FINE)) {
				String logMessage = "Sending " + endPoint + " frame: " + frame.type + " " + frame.streamId;
				if (frame.type == Type.GOAWAY) {
					logMessage += " lastStreamId: " + readStreamId(frame.bytes, FRAME_HEADER_SIZE);
					logMessage += " error code 0x" + Integer.toHexString(readInt(frame.bytes, FRAME_HEADER_SIZE + 4));
				}
				if (frame.type == Type.DATA) {
					logMessage += " size: "+frame.getPayloadLength();
				}
				if (frame.type == Type.DATA || frame.type == Type.HEADERS) {
					if (frame.hasFlag(FLAG_END_STREAM)) {
						logMessage += " END";
					}
				}
				logger.log(Level.FINE, logMessage);
			}

			try {
				outputStream.write(frame.bytes);
				outputStream.flush();
			}
			catch (IOException e) {
				// A failed write is rethrown only while the end point's last stream id is
				// negative; once that id is zero or more, the failure is dropped and the caller
				// carries on.
				if (endPoint.getLastStreamId() < 0) {
					throw e;
				}
			}
		}
	}

	/**
	 * Reads the 9-byte header into the caller's reusable buffer, which must hold at least 9 bytes.
	 * It checks the type, then reads exactly the stated number of payload bytes into a fresh array
	 * owned by the returned frame.
	 */
	public static Frame read(ProxyInputStream inputStream, byte[] headerBuffer) throws IOException {
		try {
			inputStream.readFully(headerBuffer, 0, FRAME_HEADER_SIZE);
		}
		catch (SocketException e) {
			throw new EOFException();
		}
		catch (IOException e) {
			if ("Stream closed".equals(e.getMessage())) {
				throw new EOFException();
			}
			throw e;
		}

		// 24-bit payload length from the frame header
		int length = ((headerBuffer[0] & 0xFF) << 16) + ((headerBuffer[1] & 0xFF) << 8) + (headerBuffer[2] & 0xFF);
		if (length > MAX_FRAME_SIZE) {
			throw new IOException("Frame length " + length + " exceeds maximum frame size");
		}

		// Type codes past CONTINUATION (9) are rejected, so the payload of an unknown frame is
		// never read.
		int typeIndex = headerBuffer[3] & 0xFF;
		if (typeIndex >= Type.values().length) {
			throw new IOException("Unknown frame type 0x" + Integer.toHexString(typeIndex));
		}

		byte[] frameBytes = new byte[FRAME_HEADER_SIZE + length];
		System.arraycopy(headerBuffer, 0, frameBytes, 0, FRAME_HEADER_SIZE);
		inputStream.readFully(frameBytes, FRAME_HEADER_SIZE, length);

		return new Frame(frameBytes);
	}

	/**
	 * Big-endian signed read: the first byte is not masked, so 0xFF 0xFF 0xFF 0xFE yields -2.
	 */
	public static int readInt(byte[] array, int offset) {
		return (array[offset] << 24) + ((array[offset + 1] & 0xFF) << 16) + ((array[offset + 2] & 0xFF) << 8) + (array[offset + 3] & 0xFF);
	}

	/**
	 * Same as readInt but drops the reserved top bit, so 0x80 0x00 0x00 0x05 gives stream 5 and
	 * the result is never negative.
	 */
	public static int readStreamId(byte[] array, int offset) {
		return ((array[offset] & 0x7F) << 24) + ((array[offset + 1] & 0xFF) << 16) + ((array[offset + 2] & 0xFF) << 8) + (array[offset + 3] & 0xFF);
	}

	public static void writeShort(byte[] array, int offset, short s) {
		array[offset] = (byte) (0xFF & (s>>>8));
		array[offset+1] = (byte) (0xFF & s);
	}

	public static void writeInt(byte[] array, int offset, int i) {
		array[offset] = (byte) (0xFF & (i >> 24));
		array[offset + 1] = (byte) (0xFF & (i >>> 16));
		array[offset + 2] = (byte) (0xFF & (i >>> 8));
		array[offset + 3] = (byte) (0xFF & i);
	}

	/**
	 * Clears the reserved high bit on write, and refuses negative ids before anything is written.
	 */
	public static void writeStreamId(byte[] array, int offset, int i) {
		if (i < 0) throw new IllegalArgumentException("Can't have a negative stream id.");
		array[offset] = (byte) (0x7F & (i >>> 24));
		array[offset + 1] = (byte) (0xFF & (i >>> 16));
		array[offset + 2] = (byte) (0xFF & (i >>> 8));
		array[offset + 3] = (byte) (0xFF & i);
	}

	private final Type type;
	private final byte flags;
	private final int streamId;
	private final byte[] bytes;

	/**
	 * Copies payloadLength bytes starting at payloadStart into a new array after a freshly encoded
	 * header. The length goes in bytes 0-2, followed by type, flags, and the stream id at offset
	 * 5.
	 */
	public Frame(Type type, byte flags, int streamId, byte[] payload, int payloadStart, int payloadLength) {
		this.type = type;
		this.flags = flags;
		this.streamId = streamId;

		this.bytes = new byte[FRAME_HEADER_SIZE +payloadLength];
		bytes[0] = (byte) (0xFF & (payloadLength >>> 16));
		bytes[1] = (byte) (0xFF & (payloadLength >>> 8));
		bytes[2] = (byte) (0xFF & payloadLength);
		bytes[3] = type.getType();
		bytes[4] = flags;
		writeStreamId(bytes, 5, streamId);

		System.arraycopy(payload, payloadStart, bytes, FRAME_HEADER_SIZE, payloadLength);
	}

	/**
	 * Wraps an already encoded frame without copying; the array is kept as is and returned by
	 * getBytes, so later changes to it show up there but not in the cached type, flags and stream
	 * id.
	 */
	public Frame(byte[] bytes) {
		int typeIndex = bytes[3] & 0xFF;
		Type[] types = Type.values();
		if (typeIndex >= types.length) {
			throw new IllegalArgumentException("Unknown frame type 0x" + Integer.toHexString(typeIndex));
		}
		this.type = types[typeIndex];
		this.flags = bytes[4];
		this.streamId = readStreamId(bytes, 5);

		this.bytes = bytes;
	}

	public final Type getType() {
		return type;
	}

	private byte getFlags() {
		return flags;
	}

	/**
	 * True only when every bit of flag is set, so with a mask such as 0x05 both END_STREAM and
	 * END_HEADERS must be present.
	 */
	public final boolean hasFlag(byte flag) {
		if ((flags & flag) == flag) {
			return true;
		}
		return false;
	}

	public final int getStreamId() {
		return streamId;
	}

	public final byte[] getBytes() {
		return bytes;
	}

	/**
	 * Derived from the array size rather than the header's length bytes; for frames built by the
	 * first constructor the two agree.
	 */
	public final int getPayloadLength() {
		return bytes.length - FRAME_HEADER_SIZE;
	}
}
