package com.xk72.proxy.http2;

import com.xk72.proxy.io.ProxyInputStream;
import com.xk72.proxy.io.ProxyOutputStream;

import java.io.IOException;
import java.io.InterruptedIOException;

public class Http2ProxyHandler$Http2EndPoint {
	
	private static int progressTimeout = 2999;
	private static int defaultMaxFrameSize = 16384;
	private static int defaultWindow = 65535;
	private static final int MAX_WINDOW = 65535;
	
	private final Http2ProxyHandler$Http2EndPoint$EndPointType type;
	private final String host;
	
	final ProxyInputStream inputStream;
	private final ProxyOutputStream outputStream;
	
	final Http2HeaderDecoder decoder = new Http2HeaderDecoder();
	private final Http2HeaderEncoder encoder = new Http2HeaderEncoder();
	
	private final int[] sentSettings = new int[] { 4096, 1, -1, defaultWindow, defaultMaxFrameSize, -1 };
	private final int[] receivedSettings = new int[] { 4096, 1, -1, defaultWindow, defaultMaxFrameSize, -1 };
	
	private volatile int maxFrameSize = defaultMaxFrameSize;
	private volatile int sendWindow = defaultWindow;
	private volatile int receiveWindow = defaultWindow;
	
	private int windowSize = 0;
	private int unackedBytes = 0;
	private int bytesInFlight = 0;
	
	private byte[] windowUpdateBytes = new Frame(Frame$Type.WINDOW_UPDATE, (byte)0, 0, new byte[4], 0, 4).getBytes();
	
	private boolean closed = false;
	
	private volatile int lastStreamId = -1;
	private volatile int lastPromisedStreamId = -1;
	
	public Http2ProxyHandler$Http2EndPoint(Http2ProxyHandler$Http2EndPoint$EndPointType type, String host, ProxyInputStream inputStream, ProxyOutputStream outputStream) {
		this.type = type;
		this.host = host;
		this.inputStream = inputStream;
		this.outputStream = outputStream;
	}
	
	public final Http2ProxyHandler$Http2EndPoint$EndPointType getType() {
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
	
	public final void applyReceivedSettings(Frame settings) {
		byte[] value = settings.getBytes();
		for (int x=9; x+6<=value.length; ) {
			int id = ((value[x++] & 0xFF) << 8) + (value[x++] & 0xFF);
			int val = Frame.readInt(value, x); x += 4;
			if (id != 0) {
				if (id <= 6)
					this.receivedSettings[id-1] = val;
				
				// HEADER_TABLE_SIZE
				if (id == 1)
					decoder.setMaxHeaderTableSize(val);
				
				// INITIAL_WINDOW_SIZE
				if (id == 4)
					this.setReceiveWindow(val);
			} else throw new IllegalStateException("Illegal settings id " + id);
		}
	}
	
	public final void applySentSettings(Frame settings) {
		byte[] value = settings.getBytes();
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
		if (windowSize > MAX_WINDOW)
			throw new IllegalStateException("Bad flow control window size " + (defaultWindow-windowSize));
		this.windowSize = windowSize;
		int adjust = unackedBytes-windowSize;
		if (adjust > 0) {
			sendWindowUpdate(0, adjust);
			unackedBytes -= adjust;
		}
	}
	
	public final int consumeData(int streamId, int bytesRead, int windowUpdate, boolean hadMoreToRead) {
		synchronized (this) {
			unackedBytes += bytesRead;
			if (unackedBytes >= defaultWindow)
				setWindowSize(windowSize);
		}
		
		windowUpdate += bytesRead;
        if (hadMoreToRead && (windowUpdate + Math.min(MAX_WINDOW, receiveWindow/4) > receiveWindow)) {
        	sendWindowUpdate(streamId, windowUpdate);
        	windowUpdate = 0;
        }
        return windowUpdate;
	}
	
	public final int adjustWindow(int streamId, int bytesInBuffer, int windowUpdate) {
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
		synchronized(windowUpdateBytes) {
			// Stream id at offset 5, window size increment at offset 9
			Frame.writeStreamId(windowUpdateBytes, 5, streamId);
			Frame.writeStreamId(windowUpdateBytes, 9, windowUpdate);
			Frame.send(this, new Frame(windowUpdateBytes));
		}
	}
	
	private synchronized void setSendWindow(int sendWindow) {
		this.sendWindow = sendWindow;
		notifyAll();
	}
	
	public final synchronized int releaseWindow(int bytesWritten) {
		if (bytesWritten != 0) {
			int c = bytesInFlight-bytesWritten;
			if (c > bytesInFlight) throw new IllegalStateException();
			bytesInFlight = c;
		}
		notifyAll();
		return bytesInFlight;
	}
	
	public synchronized int waitForWindow(int nextFrameLength, Http2OutputStream sourceStream, boolean wait) throws IOException {
		int size = availableWindow(nextFrameLength, sourceStream);
		if (wait) {
			long waitStart = System.currentTimeMillis();
			while (size <= 0) {
				if (System.currentTimeMillis()-waitStart > progressTimeout)
					throw new IOException("Stream " + sourceStream.getStreamId() + " not progressing.");
				try {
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
		if (closed)
			throw new InterruptedIOException();
		
		int connectionWindow = MAX_WINDOW-bytesInFlight;
		if (connectionWindow < 0 && bytesInFlight < 0)
			connectionWindow = Integer.MAX_VALUE;
		
		int streamWindowSize = sourceStream.getWindow();
		int w2 = sendWindow-streamWindowSize;
		if (w2 < 0 && streamWindowSize < 0)
			w2 = Integer.MAX_VALUE;
		int streamWindow = w2;
		
		return minOfThree(nextFrameLength, connectionWindow, streamWindow);
	}
	
	private static int minOfThree(int a, int b, int c) {
		return Math.min(Math.min(a, b), c);
	}
	
	public final synchronized void close() {
		closed = true;
		notifyAll();
	}
	
	@Override
	public String toString() {
		return getHost() + " " + getType();
	}
	
}
