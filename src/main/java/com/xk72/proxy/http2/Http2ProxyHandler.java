/*
 * Relays one HTTP/2 connection between a local client and a remote server. relay forwards the
 * client's connection preface, logs the event and runs one FrameHandler per direction on
 * TaskScheduler. It blocks until the client-side handler ends and readLimiter completes, then
 * rethrows any handler error. newStream and newPushStream wire per-stream input and output streams
 * across the two Http2EndPoint objects. Each endpoint keeps its side's SETTINGS, its HPACK codec
 * and its flow-control accounting, and writers on it block until window space frees up.
 */
package com.xk72.proxy.http2;

import com.xk72.net.HostMatcher;
import com.xk72.net.HostPattern;
import com.xk72.proxy.LocalConnection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.log.ProxyEventLogger;
import com.xk72.proxy.io.ProxyInputStream;
import com.xk72.proxy.io.ProxyOutputStream;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.http.HttpRequestHead;
import com.xk72.util.TaskScheduler;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Http2ProxyHandler {
	
	private static String PUSH_PROMISE_ATTRIBUTE = "Http2ProxyHandler.disablePushPromise";
	
	/**
	 * Records the reason as an event attribute when the event's location matches one of the
	 * patterns. The constructor reads that attribute back, so this must be called before the
	 * handler is created.
	 */
	public static void markPushPromiseDisabled(ProxyEvent event, Collection<? extends HostPattern> patterns, String reason) {
		if (HostMatcher.matches(event.toLocation(), patterns, true, true))
			event.setAttribute(PUSH_PROMISE_ATTRIBUTE, reason);
	}

	/**
	 * Set by the first newStream call, so only the first stream's Http2ResponseWriter receives
	 * true for that flag.
	 */
	private final AtomicBoolean streamOpened = new AtomicBoolean(false);
	
	private final ProxyEventLogger eventLog;
	private final ProxyEvent event;
	final HttpRequestHead httpRequest;
	private final LocalConnection localConnection;
	private final ConnectRemoteConnection remoteConnection;
	
	private final Http2EndPoint serverEndPoint;
	private final Http2EndPoint clientEndPoint;
	
	final FrameReaderTask readLimiter;
	
	private final String pushPromiseReason;
	
	/**
	 * clientBuffer is handed to the server-bound request stream of each ordinary stream;
	 * serverBuffer goes to StreamRegistry and to push-promise request streams.
	 */
	private final FlowController clientBuffer = new FlowController();
	private final FlowController serverBuffer = new FlowController();
	final StreamRegistry streams = new StreamRegistry(serverBuffer);
	
	public Http2ProxyHandler(ProxyEventLogger eventLog, ProxyEvent event, HttpRequestHead httpRequest, LocalConnection localConnection, ConnectRemoteConnection remoteConnection) {
		this.eventLog = eventLog;
		this.event = event;
		this.httpRequest = httpRequest;
		this.localConnection = localConnection;
		this.remoteConnection = remoteConnection;
		
		Object reason = this.event.getAttribute(PUSH_PROMISE_ATTRIBUTE);
		// A non-null reason makes the client-side FrameHandler get true as its first argument, and
		// it tags later events through applyPushPromiseSetting.
		this.pushPromiseReason = reason == null ? null : String.valueOf(reason);
		
		String host = this.remoteConnection.getHost();
		this.clientEndPoint = new Http2EndPoint(Http2EndPoint.EndPointType.CLIENT, host, localConnection.getInputStream(), localConnection.getOutputStream());
		this.serverEndPoint = new Http2EndPoint(Http2EndPoint.EndPointType.SERVER, host, this.remoteConnection.getInputStream(), this.remoteConnection.getOutputStream());
		this.readLimiter = new FrameReaderTask();
	}
	
	public final void relay() throws IOException {
		// The 24-byte preface has to pass before the frame handlers start reading, so that it is
		// never parsed as a frame.
		sendConnectionPreface();
		
		eventLog.logEvent(event);
		
		FrameHandler clientFrameHandler = new FrameHandler(pushPromiseReason != null, clientEndPoint, serverEndPoint, new ClientStreams(this), new ClientFrameReader(this));
		FrameHandler serverFrameHandler = new FrameHandler(false, serverEndPoint, clientEndPoint, new ServerStreams(this), new ServerFrameReader(this));
		
		// Only the client-side future is awaited; its exceptions are swallowed here because
		// handler failures are reported through getError below.
		Future clientHandlerFuture = TaskScheduler.submit(clientFrameHandler);
		TaskScheduler.submit(serverFrameHandler);
		
		try {
			clientHandlerFuture.get();
		} catch (InterruptedException | ExecutionException e) {
		}
		
		try {
			readLimiter.await();
		} catch (InterruptedException e) {
		}
		
		// A client-side error takes precedence; a server-side error is thrown only when the client
		// side had none.
		if (clientFrameHandler.getError() != null)
			throw clientFrameHandler.getError();
		
		if (serverFrameHandler.getError() != null)
			throw serverFrameHandler.getError();
	}
	
	public final Http2Stream newStream(int streamId) {
		// Each direction gets its own input stream for the same stream id, one read from the
		// client endpoint and one from the server endpoint.
		Http2InputStream clientInput = new Http2InputStream(streamId, clientEndPoint);
		Http2InputStream serverInput = new Http2InputStream(streamId, serverEndPoint);
		
		Http2OutputStream clientResponse = new Http2OutputStream(null, streamId, serverInput, clientEndPoint);
		// The request bound for the server is fed from clientInput and charged against
		// clientBuffer; the response to the client is fed from serverInput without a flow
		// controller.
		Http2OutputStream serverRequest = new Http2OutputStream(clientBuffer, streamId, clientInput, serverEndPoint);
		
		return new Http2Stream(remoteConnection.getHost(), readLimiter, eventLog, streamId,
				new Http2Connection(localConnection, clientInput, clientResponse),
				new Http2ResponseWriter(remoteConnection, event, !streamOpened.getAndSet(true), serverInput, serverRequest, new ClientEventListener(this)));
	}
	
	public final Http2Stream newPushStream(int parentStreamId, int pushStreamId) {
		Http2InputStream parentServerInput = new Http2InputStream(parentStreamId, serverEndPoint);
		Http2InputStream serverInput = new Http2InputStream(pushStreamId, serverEndPoint);
		
		Http2OutputStream clientResponse = new Http2OutputStream(null, pushStreamId, serverInput, clientEndPoint);
		// Both server inputs are read from the server endpoint: the parent stream's, which carries
		// the PUSH_PROMISE, and the pushed stream's, which carries its response.
		PushPromiseOutputStream serverRequest = new PushPromiseOutputStream(serverBuffer, pushStreamId, parentStreamId, parentServerInput, serverEndPoint, serverInput, clientEndPoint);
		
		return new Http2Stream(remoteConnection.getHost(), readLimiter, eventLog, pushStreamId,
				new Http2Connection(localConnection, parentServerInput, clientResponse),
				new Http2ResponseWriter(remoteConnection, event, false, serverInput, serverRequest, new ServerEventListener(this)));
	}
	
	final void handleEvent(ProxyEvent event) {
		applyPushPromiseSetting(event);
	}
	
	protected final void applyPushPromiseSetting(ProxyEvent event) {
		if (pushPromiseReason != null)
			event.setConnectionAttribute("Push Promise Disabled", pushPromiseReason);
	}
	
	private void sendConnectionPreface() throws IOException {
		byte[] buf = new byte[24];
		// readFully blocks until all 24 bytes of the HTTP/2 client connection preface have
		// arrived, then the same bytes are written unchanged to the server.
		localConnection.getInputStream().readFully(buf, 0, 24);
		remoteConnection.getOutputStream().write(buf, 0, 24);
	}
	
	/**
	 * Per-side HTTP/2 state: settings that were sent and received, the HPACK decoder and encoder,
	 * and connection and stream flow-control windows. Monitor methods on this object coordinate
	 * writers waiting for window space.
	 */
	public static final class Http2EndPoint {
		public enum EndPointType { CLIENT, SERVER }
	
		/**
		 * Milliseconds takeWindow waits without gaining window before it gives up on a stream.
		 */
		private static int progressTimeout = 2999;
		private static int defaultMaxFrameSize = 16384;
		private static int defaultWindow = 65535;
		private static final int MAX_WINDOW = 65535;
	
		private final EndPointType type;
		private final String host;
	
		final ProxyInputStream inputStream;
		private final ProxyOutputStream outputStream;
	
		final Http2HeaderDecoder headerDecoder = new Http2HeaderDecoder();
		private final Http2HeaderEncoder encoder = new Http2HeaderEncoder();
	
		/**
		 * Indexed by SETTINGS id minus 1 (header table size, enable push, max concurrent streams,
		 * initial window, max frame size, max header list size), starting from protocol defaults,
		 * with -1 where the protocol gives no initial value.
		 */
		private final int[] sentSettings = new int[] { 4096, 1, -1, defaultWindow, defaultMaxFrameSize, -1 };
		private final int[] receivedSettings = new int[] { 4096, 1, -1, defaultWindow, defaultMaxFrameSize, -1 };
	
		private volatile int maxFrameSize = defaultMaxFrameSize;
		private volatile int sendWindow = defaultWindow;
		private volatile int receiveWindow = defaultWindow;
	
		/**
		 * Connection-level receive bookkeeping: unackedBytes counts bytes read but not yet
		 * returned by a stream-0 WINDOW_UPDATE; bytesInFlight counts bytes granted by takeWindow
		 * and not yet released.
		 */
		private int windowSize = 0;
		private int unackedBytes = 0;
		private int bytesInFlight = 0;
	
		/**
		 * One reusable WINDOW_UPDATE frame with a 4-byte payload; sendWindowUpdate rewrites its
		 * stream id and increment before each send.
		 */
		private byte[] windowUpdateBytes = new Frame(Frame.Type.WINDOW_UPDATE, (byte)0, 0, new byte[4], 0, 4).getBytes();
	
		private boolean closed = false;
	
		private volatile int lastStreamId = -1;
		private volatile int lastPromisedStreamId = -1;
	
		public Http2EndPoint(EndPointType type, String host, ProxyInputStream inputStream, ProxyOutputStream outputStream) {
			this.type = type;
			this.host = host;
			this.inputStream = inputStream;
			this.outputStream = outputStream;
		}
	
		public final EndPointType getType() {
			return type;
		}
	
		private String getHost() {
			return host;
		}
	
		public final void setLastStreamId(int lastStreamId) {
			this.lastStreamId = lastStreamId;
		}
	
		public final int getLastStreamId() {
			return lastStreamId;
		}
	
		public final void setLastPromisedStreamId(int lastPromisedStreamId) {
			this.lastPromisedStreamId = lastPromisedStreamId;
		}
	
		public final int getLastPromisedStreamId() {
			return lastPromisedStreamId;
		}
	
		public final ProxyInputStream getInputStream() {
			return inputStream;
		}
	
		public final ProxyOutputStream getOutputStream() {
			return outputStream;
		}
	
		public final Http2HeaderEncoder getEncoder() {
			return encoder;
		}
	
		public final int getMaxFrameSize() {
			return maxFrameSize;
		}
	
		private void setMaxFrameSize(int maxFrameSize) {
			this.maxFrameSize = maxFrameSize;
		}
	
		private void setReceiveWindow(int receiveWindow) {
			this.receiveWindow = receiveWindow;
		}
	
		public final int getReceiveWindow() {
			return receiveWindow;
		}
	
		public final int[] getReceivedSettings() {
			return receivedSettings;
		}
	
		public final int[] getSentSettings() {
			return sentSettings;
		}
	
		public final void applyPeerSettings(Frame settings) {
			byte[] value = settings.getBytes();
			// Each entry is 6 bytes, a 2-byte id then a 4-byte value, starting after the 9-byte
			// header; a trailing partial entry is ignored. Example: 00 04 00 01 00 00 gives id 4
			// and value 65536, so receivedSettings[3] and receiveWindow become 65536.
			for (int x=9; x+6<=value.length; ) {
				int id = ((value[x++] & 0xFF) << 8) + (value[x++] & 0xFF);
				int val = Frame.readInt(value, x); x += 4;
				if (id != 0) {
					// Ids above 6 are not stored but do not fail; id 0 throws.
					if (id <= 6)
						this.receivedSettings[id-1] = val;
				
					// HEADER_TABLE_SIZE
					if (id == 1)
						headerDecoder.setMaxHeaderTableSize(val);
				
					// INITIAL_WINDOW_SIZE
					if (id == 4)
						this.setReceiveWindow(val);
				} else throw new IllegalStateException("Illegal settings id " + id);
			}
		}
	
		public final void applySettings(Frame settings) {
			byte[] value = settings.getBytes();
			// Same parsing as applyPeerSettings, but the values go to sentSettings and update the
			// encoder table size, sendWindow and maxFrameSize.
			for (int x=9; x+6<=value.length; ) {
				int id = ((value[x++] & 0xFF) << 8) + (value[x++] & 0xFF);
				int val = Frame.readInt(value, x); x += 4;
				if (id != 0) {
					if (id <= 6)
						this.sentSettings[id-1] = val;
				
					// HEADER_TABLE_SIZE
					if (id == 1)
						encoder.setMaxHeaderTableSize(val);
				
					// INITIAL_WINDOW_SIZE
					if (id == 4)
						setSendWindow(val);
				
					// MAX_FRAME_SIZE
					if (id == 5)
						setMaxFrameSize(val);
				} else throw new IllegalStateException("Illegal settings id " + id);
			}
		}
	
		public final synchronized void setWindowSize(int windowSize) {
			// Values above 65535 are rejected before any state changes.
			if (windowSize > MAX_WINDOW)
				throw new IllegalStateException("Bad flow control window size " + (defaultWindow-windowSize));
			this.windowSize = windowSize;
			// Sends the excess of unacknowledged bytes over windowSize as a stream-0
			// WINDOW_UPDATE. Example: 70000 unacked with windowSize 0 sends 70000 and leaves 0.
			int adjust = unackedBytes-windowSize;
			if (adjust > 0) {
				sendWindowUpdate(0, adjust);
				unackedBytes -= adjust;
			}
		}
	
		public final int consumeWindow(int streamId, int bytesRead, int windowUpdate, boolean hadMoreToRead) {
			synchronized (this) {
				unackedBytes += bytesRead;
				// Once a full default window (65535 bytes) is unacknowledged, the connection-level
				// excess is returned to the peer.
				if (unackedBytes >= defaultWindow)
					setWindowSize(windowSize);
			}
		
			// windowUpdate is the stream's pending increment, which the caller keeps and passes
			// back on each call.
			windowUpdate += bytesRead;
	        // Sends the stream update only while more data is expected, once pending bytes exceed
	        // the window less a quarter of it (capped at 65535). Example: a receiveWindow of 65535
	        // gives a quarter of 16383, so the update fires at 49153 pending bytes.
	        if (hadMoreToRead && (windowUpdate + Math.min(MAX_WINDOW, receiveWindow/4) > receiveWindow)) {
	        	sendWindowUpdate(streamId, windowUpdate);
	        	windowUpdate = 0;
	        }
	        return windowUpdate;
		}
	
		public final int adjustWindow(int streamId, int bytesInBuffer, int windowUpdate) throws IOException {
			// In the usual case the bytes still buffered are returned to the peer on this stream,
			// and the remainder is handed back. Example: a pending 1000 with 300 buffered sends
			// 300 and returns 700.
			int c = windowUpdate-bytesInBuffer;
			if (c > windowUpdate) {
				sendWindowUpdate(streamId, windowUpdate+Integer.MAX_VALUE);
				c = -Integer.MAX_VALUE;
			}
			else
				sendWindowUpdate(streamId, bytesInBuffer);
			return c;
		}
	
		private void sendWindowUpdate(int streamId, int windowUpdate) {
			// Locking the shared frame bytes keeps concurrent callers from mixing one update's id
			// with another's increment. Offset 5 follows the 3-byte length, type and flags, and
			// offset 9 is the payload start. A failed send is ignored.
			synchronized(windowUpdateBytes) {
				// Stream id at offset 5, window size increment at offset 9
				Frame.writeStreamId(windowUpdateBytes, 5, streamId);
				Frame.writeStreamId(windowUpdateBytes, 9, windowUpdate);
				try { Frame.send(this, new Frame(windowUpdateBytes)); } catch (IOException e) {}
			}
		}
	
		private synchronized void setSendWindow(int sendWindow) {
			this.sendWindow = sendWindow;
			// Wakes writers blocked in takeWindow so they recheck the stream window against the
			// new value.
			notifyAll();
		}
	
		public final synchronized int receiveWindowUpdate(int bytesWritten) {
			if (bytesWritten != 0) {
				int newBytesInFlight = bytesInFlight-bytesWritten;
				// The result can only grow when bytesWritten is negative or the subtraction wraps,
				// and either case is rejected.
				if (newBytesInFlight > bytesInFlight) throw new IllegalStateException();
				bytesInFlight = newBytesInFlight;
			}
			notifyAll();
			return bytesInFlight;
		}
	
		/**
		 * Grants up to nextFrameLength bytes, limited by the connection and stream windows, and
		 * adds the grant to bytesInFlight. Example: 16384 requested with 60000 in flight gives
		 * 5535 when waiting; without waiting it gives 0, because only a whole frame is granted.
		 */
		public synchronized int takeWindow(int nextFrameLength, Http2OutputStream sourceStream, boolean wait) throws IOException {
			int size = availableWindow(nextFrameLength, sourceStream);
			if (wait) {
				long waitStart = System.currentTimeMillis();
				while (size <= 0) {
					if (System.currentTimeMillis()-waitStart > progressTimeout)
						throw new IOException("Stream " + sourceStream.getStreamId() + " not progressing.");
					try {
						// wait releases the monitor, so setSendWindow, receiveWindowUpdate and
						// shutdown can run and notify. The one-second slices let the progress
						// timeout be checked even without a notification.
						wait(1000);
					}
					catch (InterruptedException e) {
						throw new InterruptedIOException();
					}
					size = availableWindow(nextFrameLength, sourceStream);
				}
			}
			else if (size < nextFrameLength)
				size = 0;
			// Assume write is going to succeed
			bytesInFlight += size;
			return size;
		}
	
		private int availableWindow(int nextFrameLength, Http2OutputStream sourceStream) throws InterruptedIOException {
			// After shutdown, every current and later window request fails, which ends blocked
			// writers.
			if (closed)
				throw new InterruptedIOException();
		
			int connectionWindow = MAX_WINDOW-bytesInFlight;
			// A negative result with negative bytesInFlight can only come from int overflow, so
			// the window is clamped to Integer.MAX_VALUE; the stream window below is handled the
			// same way.
			if (connectionWindow < 0 && bytesInFlight < 0)
				connectionWindow = Integer.MAX_VALUE;
		
			int streamWindowSize = sourceStream.getWindow();
			int streamWindow = sendWindow-streamWindowSize;
			if (streamWindow < 0 && streamWindowSize < 0)
				streamWindow = Integer.MAX_VALUE;
		
			return minOfThree(nextFrameLength, connectionWindow, streamWindow);
		}
	
		private static int minOfThree(int a, int b, int c) {
			return Math.min(Math.min(a, b), c);
		}
	
		public final synchronized void shutdown() {
			// notifyAll wakes waiting takeWindow callers so they reach the closed check and throw.
			closed = true;
			notifyAll();
		}
	
		private volatile int goAwaySent = -1, goAwayReceived = -1;
	
		/** the peer sent GOAWAY with this error code */
		public final void receivedGoAway(int code) { goAwayReceived = code; }
	
		/** a GOAWAY with this error code was sent to the peer */
		public final void sentGoAway(int code) { goAwaySent = code; }
	
		/**
		 * Returns only the code of a GOAWAY sent to the peer; goAwayReceived has no getter here.
		 */
		public final int getGoAwayCode() { return goAwaySent; }
	
		/** once the peer has used this much of its stream window, partly filled DATA frames go out at once */
		public final int getWindowThreshold() { return receiveWindow / 2; }
	
		@Override
		public String toString() {
			return getHost() + " " + getType();
		}
	
	}
}
