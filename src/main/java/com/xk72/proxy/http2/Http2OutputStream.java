/*
 * Sends one HTTP/2 stream's headers and body to an end point as frames. writeHeaders converts any
 * field set into HTTP/2 fields, encodes them, and splits the block into a HEADERS frame plus
 * CONTINUATION frames. write buffers body bytes and emits DATA frames as far as the end point's
 * window allows, and flush or close push out the rest. The state moves from WAITING_HEADER to
 * HEADER_SENT, then BODY_SENT via markBodySent, then COMPLETE, and it decides between END_STREAM
 * and RST_STREAM. An optional FlowController is registered per stream, waited on before headers,
 * and released after headers, on completion before headers, and on close.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http.RequestLine;
import com.xk72.proxy.http.StatusLine;
import com.xk72.proxy.http2.Frame.Type;
import com.xk72.proxy.http2.Http2ProxyHandler.Http2EndPoint;
import com.xk72.proxy.io.HeaderWriteResult;
import com.xk72.proxy.io.ProxyOutputStream;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.URL;

public class Http2OutputStream extends ProxyOutputStream {
	public enum State {
		WAITING_HEADER, HEADER_SENT, BODY_SENT, COMPLETE;
	}

	private final FlowController flowController;
	private final int streamId;
	private final Http2InputStream source;
	private final Http2EndPoint endPoint;
	/**
	 * Volatile because write, close, flushBuffer and markBodySent read and change it without a
	 * shared lock.
	 */
	private volatile State state = State.WAITING_HEADER;

	/**
	 * Holds body bytes still waiting for window or a full frame; bufferedLength bytes from index 0
	 * are valid.
	 */
	private byte[] buffer = new byte[1024];
	private int bufferedLength = 0;
	/**
	 * Grows by the length of every DATA frame sent and shrinks only through reduceWindow.
	 */
	private int window = 0;

	public Http2OutputStream(FlowController flowController, int streamId, Http2InputStream source, Http2EndPoint endPoint) {
		super(endPoint.getOutputStream());
		this.flowController = flowController;
		this.streamId = streamId;
		this.endPoint = endPoint;
		this.source = source;
		if (flowController != null) {
			flowController.register(streamId);
		}
	}

	public final int getStreamId() {
		return streamId;
	}

	public final Http2EndPoint getEndPoint() {
		return endPoint;
	}

	public final void endStream() {
		markComplete();
	}

	/**
	 * Flushes first but holds on to any flush failure, so the stream still gets its closing frame
	 * and gives back its flow-controller slot; that failure is thrown last.
	 */
	public void close() throws IOException {
		IOException ioException = null;

		try {
			flushBuffer();
		}
		catch (IOException e) {
			ioException = e;
		}

		try {
			State currentState = state;
			if (currentState != State.COMPLETE) {
				if (shouldEndStream()) {
					Frame frame = null;
					int errorCode = source.getResetCode();

					// Sends RST_STREAM when a reset code is set, when headers went out without a
					// finished body, or when a client end point never sent headers; a finished
					// body only needs an empty END_STREAM DATA frame. For example, reset code -1
					// in HEADER_SENT gives RST_STREAM with code 2.
					if (errorCode > 0 || currentState == State.HEADER_SENT || (currentState == State.WAITING_HEADER && endPoint.getType() == Http2ProxyHandler.Http2EndPoint.EndPointType.CLIENT)) {
						if (errorCode < 0) errorCode = 2;
						byte[] payload = new byte[4];
						Frame.writeInt(payload, 0, errorCode);
						frame = new Frame(Type.RST_STREAM, (byte) 0x0, streamId, payload, 0, payload.length);
					} else if (currentState == State.BODY_SENT) {
						frame = new Frame(Type.DATA, Frame.FLAG_END_STREAM, streamId, new byte[0], 0, 0);
					}

					if (frame != null) {
						try {
							Frame.send(endPoint, frame);
						}
						catch (SocketException e) {
							// ignore
						}
						catch (IOException e) {
							// Other send failures are thrown only when flushing did not already
							// fail; a SocketException is dropped in any case.
							if (ioException == null) throw e;
						}
					}
				}

				markComplete();
			}
		}
		finally {
			// Runs even when sending throws, so the stream's flow-controller slot is released on
			// every close.
			if (flowController != null) {
				flowController.release(streamId);
			}
		}

		if (ioException != null) {
			throw ioException;
		}
	}

	protected boolean shouldEndStream() {
		return true;
	}

	public final void writeString(String s) {
		throw new UnsupportedOperationException();
	}

	public void write(int i) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Blocks for this stream's flow-controller turn and flushes buffered body bytes before any
	 * header frame goes out; an interrupt while waiting becomes InterruptedIOException.
	 */
	public HeaderWriteResult writeHeaders(Fields fields, boolean endStream) throws IOException {
		if (flowController != null) {
			try {
				flowController.awaitTurn(streamId);
			}
			catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}

		flushBuffer();

		// Fields from another protocol are rebuilt. A status line gives :status, and a request
		// line gives :method with the target split into :scheme, :authority and :path. The
		// remaining fields are copied with lower-case names.
		if (!(fields instanceof Http2Fields)) {
			final Http2Fields http2Fields;
			try {
				http2Fields = new Http2Fields();

				String firstLine = ((HttpFields) fields).getFirstLine();
				if (firstLine != null) {
					if (firstLine.startsWith("HTTP")) {
						StatusLine statusLine = new StatusLine(firstLine);
						int status = statusLine.getStatusCode();
						if (status < 0) throw new IllegalStateException();

						http2Fields.setField(":status", String.valueOf(status));
					} else {
						RequestLine requestLine = new RequestLine(firstLine);
						http2Fields.setField(":method", requestLine.getMethod());
						String destination = requestLine.getDestination();
						if (destination.equals("*")) {
							http2Fields.setField(":scheme", "https");
							http2Fields.setField(":path", "*");
						} else if (destination.startsWith("/")) {
							http2Fields.setField(":scheme", "https");
							String host = fields.getField("Host");
							if (host != null) {
								http2Fields.setField(":authority", host);
							}
							http2Fields.setField(":path", destination);
						} else {
							URL url = new URL(destination);
							http2Fields.setField(":scheme", url.getProtocol());
							http2Fields.setField(":authority", url.getAuthority());
							http2Fields.setField(":path", url.getFile());
						}
					}
				}

				int fieldCount = fields.getFieldCount();
				for (int i = 0; i < fieldCount; ++i) {
					String n = fields.getFieldName(i).toLowerCase();
					String v = fields.getFieldValue(i);
					// Host is already carried in :authority, and cookies are re-added by
					// setCookies, which splits one Cookie header into one field per cookie.
					if (!"Host".equalsIgnoreCase(n) && !"Cookie".equalsIgnoreCase(n)) {
						http2Fields.addField(n, v);
					}
				}
				http2Fields.setCookies(fields.getCookies());
			}
			catch (ProxyException e) {
				throw new IOException(e);
			}

			fields = http2Fields;
		}

		int fieldCount = fields.getFieldCount();
		// Drops connection-specific headers; stepping i back after each removal rechecks the field
		// that slid into its index.
		for (int i = 0; i < fieldCount; ++i) {
			String name = fields.getFieldName(i).toLowerCase();
			if (isHopByHopHeader(name)) {
				fields.removeField(i--);
				--fieldCount;
			}
		}

		HeaderWriteResult headerWriteResult;
		final Http2EndPoint endPoint = getHeaderEndPoint();
		final Http2HeaderEncoder encoder = endPoint.getEncoder();
		// Encoding and sending share the encoder's lock, so header blocks reach the wire in the
		// order the encoder produced them.
		synchronized (encoder) {
			byte[] headerBlock = encodeHeaderBlock(encoder.encode(fields));
			boolean endOfStream = false;
			int pos = 0;

			// Splits the block at the end point's max frame size, and only the last chunk carries
			// END_HEADERS. For example, 40000 bytes with a 16384 limit go out as HEADERS 16384,
			// CONTINUATION 16384 and CONTINUATION 7232. An empty block sends no frame but still
			// moves the state on.
			while (pos < headerBlock.length) {
				int length = headerBlock.length - pos;

				byte flags = 0;
				if (endPoint.getMaxFrameSize() < length) {
					length = endPoint.getMaxFrameSize();
				} else {
					flags |= 4; // END HEADERS
				}

				Type type = pos == 0 ? getHeadersFrameType() : Type.CONTINUATION;
				// END_STREAM goes only on the first frame, when the caller did not ask to end the
				// stream and the source reports it is drained; this also completes the stream
				// below.
				if (!endStream && type == getHeadersFrameType() && this.source.isDrained()) {
					endOfStream = true;
					flags |= 0x1;
				}

				Frame.send(endPoint, new Frame(type, flags, getHeaderStreamId(), headerBlock, pos, length));

				pos += length;
			}

			// Frees the flow-controller turn taken above, now that the header block is out.
			if (flowController != null) {
				flowController.release(streamId);
			}
			state = State.HEADER_SENT;
			if (endOfStream) {
				markComplete();
			}
			headerWriteResult = new HeaderWriteResult(fields, headerBlock.length);
		}

		return headerWriteResult;
	}

	private static boolean isHopByHopHeader(String s) {
		if (s.equals("connection") || s.equals("keep-alive") || s.equals("proxy-connection") || s.equals("transfer-encoding") || s.equals("upgrade")) {
			return true;
		}
		return false;
	}

	protected Type getHeadersFrameType() {
		return Type.HEADERS;
	}

	protected int getHeaderStreamId() {
		return streamId;
	}

	protected Http2EndPoint getHeaderEndPoint() {
		return endPoint;
	}

	protected byte[] encodeHeaderBlock(byte[] headerBlock) {
		return headerBlock;
	}

	public void write(byte[] bytes) throws IOException {
		write(bytes, 0, bytes.length);
	}

	/**
	 * Throws when the result would be larger than before, which happens for a negative amount or
	 * an int wraparound; for example, 10 reduced by 4 is 6, while reducing by -3 is refused.
	 */
	public final synchronized void reduceWindow(int i) {
		int newWindow = window - i;
		if (newWindow > window) {
			throw new IllegalStateException();
		}
		window = newWindow;
	}

	private synchronized void increaseWindow(int i) {
		window += i;
	}

	public final synchronized int getWindow() {
		return window;
	}

	/**
	 * Appends to the buffer, then sends from its front: first only full max-size frames, then, if
	 * the source's window is open, the smaller remainder, each as large as takeWindow grants.
	 * Unsent bytes are moved back to index 0.
	 */
	public void write(byte[] bytes, int start, int length) throws IOException {
		if (state == State.COMPLETE) {
			throw new IOException("Cannot write to ended stream " + streamId);
		}

		// Grows to double the size or the exact need, whichever is bigger, so a 1024 capacity with
		// 900 buffered and 300 more grows to 2048.
		if ((bufferedLength + length) >= buffer.length) {
			byte[] newBuffer = new byte[Math.max((buffer.length << 1), bufferedLength + length)];
			System.arraycopy(buffer, 0, newBuffer, 0, bufferedLength);
			buffer = newBuffer;
		}

		System.arraycopy(bytes, start, buffer, bufferedLength, length);
		bufferedLength += length;

		int pos = 0;
		boolean endStream = false;
		final int maxFrameSize = endPoint.getMaxFrameSize();

		int amount;
		// A grant of zero or less stops sending and leaves the rest buffered for a later write or
		// flush.
		while (((bufferedLength - pos) >= maxFrameSize) && ((amount = endPoint.takeWindow(maxFrameSize, this, false)) > 0)) {
			if (sendDataFrame(pos, amount)) {
				endStream = true;
			}

			pos += amount;
		}

		if (source.isWindowOpen()) {
			while (pos < bufferedLength && (amount = endPoint.takeWindow(Math.min(bufferedLength - pos, maxFrameSize), this, false)) > 0) {
				if (sendDataFrame(pos, amount)) {
					endStream = true;
				}

				pos += amount;
			}
		}

		if (pos > 0) {
			System.arraycopy(buffer, pos, buffer, 0, bufferedLength - pos);
			bufferedLength -= pos;
		}

		if (endStream) {
			markComplete();
		}
	}

	/**
	 * Only takes effect after headers, so a body cannot be marked finished before HEADER_SENT or
	 * after COMPLETE.
	 */
	public final void markBodySent() {
		if (state == State.HEADER_SENT) {
			state = State.BODY_SENT;
		}
	}

	public void flush() throws IOException {
		flushBuffer();
		super.flush();
	}

	/**
	 * Sends every buffered byte, passing true to takeWindow. A finished body with no data frame
	 * carrying the flag then gets an empty END_STREAM DATA frame, and the buffer is emptied
	 * afterwards.
	 */
	private void flushBuffer() throws IOException {
		// Data still buffered on a completed stream can no longer be sent, so it is reported as an
		// exception rather than dropped.
		if (bufferedLength > 0 && state == State.COMPLETE) {
			throw new IOException("Stream " + streamId + " was ended with buffered data not fully sent");
		}

		boolean endStream = false;
		int pos = 0;

		while (pos < bufferedLength) {
			int maxSize = Math.min(bufferedLength - pos, endPoint.getMaxFrameSize());
			int amount = endPoint.takeWindow(maxSize, this, true);

			if (sendDataFrame(pos, amount)) {
				endStream = true;
			}

			pos += amount;
		}

		if (!endStream && state == State.BODY_SENT) {
			Frame frame = new Frame(Type.DATA, Frame.FLAG_END_STREAM, streamId, new byte[0], 0, 0);
			Frame.send(endPoint, frame);
			endStream = true;
		}

		if (endStream) {
			markComplete();
		}

		bufferedLength = 0;
	}

	/**
	 * Counts the bytes into window before sending. For example, in BODY_SENT with 100 bytes
	 * buffered, the frame starting at 60 with length 40 is the last one and carries END_STREAM if
	 * the source is drained.
	 */
	private boolean sendDataFrame(int start, int length) throws IOException {
		increaseWindow(length);

		// END_STREAM is set only once the body is finished, on the frame that drains the buffer, and only when the settings
		// enable it.
		boolean endStream = state == State.BODY_SENT && length == (bufferedLength - start) && source.isDrained();
		Frame frame = new Frame(Type.DATA, (byte) (endStream ? 0x1 : 0x0), streamId, buffer, start, length);
		Frame.send(endPoint, frame);

		return endStream;
	}

	private boolean hasEndStreamOption() {
		return source.isDrained();
	}

	/**
	 * A stream completing before headers still holds its flow-controller slot, because
	 * writeHeaders releases only after sending, so it is freed here; once COMPLETE, write refuses
	 * further data.
	 */
	private void markComplete() {
		if (state == State.WAITING_HEADER && flowController != null) {
			flowController.release(streamId);
		}
		state = State.COMPLETE;
	}
}
