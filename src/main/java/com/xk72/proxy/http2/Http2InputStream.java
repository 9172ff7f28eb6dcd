/*
 * Buffers the incoming side of one HTTP/2 stream for a reader thread. Header blocks arrive as
 * StreamEvents on a blocking queue read by readFields, while body bytes from DATA frames are
 * written into a pipe read through the ordinary read methods. signalEnd closes both at once by
 * finishing the pipe and queuing a shared end marker. A reset records its code, so readers then
 * get an IOException for a positive code or an EOFException for zero. Window increments that
 * arrive before the first header block is read are held until then.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2ProxyHandler.Http2EndPoint;
import com.xk72.proxy.io.PipeInputStream;
import com.xk72.proxy.io.ProxyInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class Http2InputStream extends ProxyInputStream {

	/**
	 * A shared sentinel compared by identity; signalEnd queues it once to wake a blocked
	 * readFields.
	 */
	private static final StreamEvent endMarker = new StreamEvent(null, false);

	private final int streamId;
	private final Http2EndPoint endPoint;

	private final BlockingQueue<StreamEvent> queue = new LinkedBlockingQueue<>();
	private final PipeInputStream input;

	/**
	 * open is cleared only by finishReceiving; closed is set once by signalEnd and never cleared.
	 */
	private volatile boolean open = true;
	private volatile boolean closed = false;
	/**
	 * -1 means no reset; 0 makes reads end with an EOFException, and any code above 0 gives an
	 * IOException naming it.
	 */
	private volatile int resetCode = -1;

	private volatile boolean flushed = false;
	/**
	 * Set to null once flushed, so it is only used under the lock before the first readFields.
	 */
	private List<Integer> pendingWindows = new ArrayList<>(1);
	private int window = 0;

	public Http2InputStream(int streamId, Http2EndPoint endPoint) {
		// The frame thread writes body bytes into this pipe, and the stream's consumer reads them
		// out.
		super(new PipeInputStream(28960));
		this.streamId = streamId;
		this.endPoint = endPoint;
		this.input = (PipeInputStream)super.in;
	}

	private int getStreamId() {
		return streamId;
	}

	private Http2EndPoint getEndPoint() {
		return endPoint;
	}

	public final void addFields(Http2Fields fields, boolean endOfStream) {
		try {
			// New headers are rejected while body bytes are still unread in the pipe.
			if(available() > 0)
				throw new IllegalStateException();
		} catch(IOException ignored) {}
		queue.add(new StreamEvent(fields, endOfStream));
	}

	private synchronized void flushPending() {
	    if(!flushed) {
	      flushed = true;
	      for(Integer increment : pendingWindows)
	        applyWindow(increment);
	      pendingWindows = null;
      }
    }

	/*
	 * Window changes that arrive before the first headers are read are queued
	 * and applied once the stream is flushed.
	 */
	public final void updateWindow(int increment) {
		// After signalEnd, the update is dropped without touching the window.
		if (closed)
			return;

		synchronized(this) {
			if(flushed)
				applyWindow(increment);
			else
				pendingWindows.add(increment);
		}
	}

	private void applyWindow(int increment) {
		try {
			// The endpoint returns the new per-stream window; an IOException leaves window
			// unchanged.
			window = endPoint.adjustWindow(streamId, increment, window);
		} catch(IOException ignored) {
		}
	}

	public final void finishReceiving() {
		open = false;
		window = endPoint.consumeWindow(streamId, 0, window, true);
	}

	public final void receiveFrame(Frame frame) throws IOException {
		boolean endStream = frame.hasFlag(Frame.FLAG_END_STREAM); // END_STREAM
		boolean padded = frame.hasFlag(Frame.FLAG_PADDED); // PADDED

		// The whole payload, padding included, is charged to the window before any data is copied.
		window = endPoint.consumeWindow(frame.getStreamId(), frame.getPayloadLength(), window, !open && !endStream);

		byte[] data = frame.getBytes();
		if(padded) {
			// A padded frame needs its pad length byte at offset 9 and no more padding than the
			// bytes after it. Example: a 30-byte frame with a pad of 5 yields data from offset 10
			// of length 30 - (5 + 1 + 9) = 15.
			if(data.length < 10 || (data[9] & 0xff) > data.length - 10) {
				reset(1); // PROTOCOL_ERROR
				throw new IOException(endPoint + " stream " + streamId + " sent DATA frame with invalid padding");
			}
			int pad = data[9] & 0xff;
			writeToInput(data, 10, data.length - (pad + 1 + 9));
		} else {
			writeToInput(data, 9, data.length - 9);
		}

		if(endStream)
			signalEnd();
	}

	/**
	 * Delivers a whole body at once and ends the stream.
	 */
	public final void receiveBytes(byte[] data) throws IOException {
		writeToInput(data, 0, data.length);
		signalEnd();
	}

	private void writeToInput(byte[] data, int from, int len) throws IOException {
		if(len > 0) {
			input.write(data, from, len);
		}
	}

	@Override
	public final void prepare() {
		// do nothing
	}

	@Override
	public final HttpFields readFields() throws IOException {
		// Once closed, a reset fails fast without waiting on the queue; with no reset (-1), queued
		// events are still read.
		if(closed) {
			if(resetCode > 0)
				throw new IOException(endPoint + " stream " + streamId + " reset with error code " + resetCode);
			else if(resetCode == 0)
				throw new EOFException();
		}

		try {
			StreamEvent event;
			// Blocks until a header event or the end marker is queued.
			if((event = queue.take()) == endMarker) {
				if(resetCode > 0)
					throw new IOException(endPoint + " stream " + streamId + " reset with error code " + resetCode);
				throw new EOFException();
			} else {
				// Reading the first header block releases any queued window increments.
				flushPending();
				// Headers that carry end of stream also finish the body pipe.
				if(event.isEndOfStream())
					signalEnd();
				return event.getFields();
			}
		} catch(InterruptedException e) {
			throw new InterruptedIOException();
		}
	}

	@Override
	public final void close() throws IOException {
		super.close();

		signalEnd();
	}

	private void signalEnd() {
		if(!closed) {
			closed = true;
			input.finish();
			queue.add(endMarker);
		}
	}

	public final void reset(int code) {
		resetCode = code;
		signalEnd();
	}

	@Override
	public final int read(byte[] b, int off, int len) throws IOException {
		return checkReset(super.read(b, off, len));
	}

	@Override
	public final int read() throws IOException {
		return checkReset(super.read());
	}

	private int checkReset(int back) throws IOException {
		// Only end of data (-1) is checked: a reset turns it into an exception, while with no
		// reset -1 is returned as usual.
		if(back < 0) {
			if(resetCode > 0) {
				throw new IOException("Stream " + streamId + " reset with error code " + resetCode);
			} else if(resetCode == 0) {
				throw new EOFException();
			}
		}
		return back;
	}

	public final int getResetCode() {
		return resetCode;
	}

	/**
	 * True once closed, with the pipe empty and nothing left in the queue but the end marker.
	 */
	public final boolean isDrained() {
		try {
			return  closed &&
					input.available() == 0 &&
                    (queue.isEmpty() || (queue.size() == 1 && queue.peek() == endMarker));

		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public final boolean isWindowOpen() {
		// Requires the stream to be open (before finishReceiving) and its window to have reached
		// the endpoint's threshold.
		return open && endPoint.getWindowThreshold() <= window;
	}
}
