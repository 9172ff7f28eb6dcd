/*
 * Runs one HTTP/2 stream as an ordinary HTTP exchange on a pool thread. The registry calls start,
 * which records the registry, gives the server handler the registry's promise order, counts the
 * stream in the read limiter and submits it. run then reads the request headers from the client
 * side, builds and fires the request event, and executes an HttpProxyExchange between the client
 * side and the response writer. Whatever happens, both sides are closed, and the registry and the
 * limiter are told that the stream ended.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyTransaction;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http.HttpProxyExchange;
import com.xk72.proxy.log.ProxyEventLogger;
import com.xk72.util.TaskScheduler;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One HTTP/2 stream, relayed as an ordinary exchange between its client side (the connection) and
 * its server side (the response writer) on a pool thread.
 */
public final class Http2Stream implements Runnable {

	private static final Logger logger = Logger.getLogger("com.xk72.proxy.http2.Http2Stream");

	private final String host;
	private final FrameReaderTask readLimiter;
	private final int streamId;
	private final Http2Connection connection;
	private final Http2ResponseWriter writer;
	private final StreamHandler clientHandler;
	private final StreamHandler serverHandler;
	private StreamRegistry registry;

	public Http2Stream(String host, FrameReaderTask readLimiter, ProxyEventLogger eventLog, int streamId, Http2Connection connection, Http2ResponseWriter writer) {
		this.host = host;
		this.readLimiter = readLimiter;
		this.streamId = streamId;
		this.connection = connection;
		this.writer = writer;
		// Frames from the client fill the connection's input and leave through the writer's
		// output; the server handler pairs the writer's input with the connection's output the
		// other way round.
		this.clientHandler = new StreamHandler(connection.getInputStream(), writer.getRemoteOutput());
		this.serverHandler = new StreamHandler(writer.getRemoteInput(), connection.getOutputStream());
	}

	final int getStreamId() {
		return streamId;
	}

	final StreamHandler getClientHandler() {
		return clientHandler;
	}

	final StreamHandler getServerHandler() {
		return serverHandler;
	}

	final void start(StreamRegistry registry) {
		this.registry = registry;
		serverHandler.promises = registry.promises;
		// The stream is counted before it is submitted, so anything waiting on the limiter already
		// sees it before run begins.
		readLimiter.begin();
		TaskScheduler.submit(this);
	}

	@Override
	public void run() {
		ProxyEvent connectEvent = writer.getConnectEvent();
		ProxyTransaction transaction = connectEvent.getInterruptableChannel();
		ProxyEvent event = null;
		try {
			// An EOFException here, when the stream closes before any headers arrive, is only
			// logged at FINE and fires no events.
			HttpFields request = connection.getInputStream().readHeaders();
			event = newEvent(connectEvent, transaction, request);
			transaction.fireReceivedRequestAddress(event);
			transaction.fireReceivedRequestURL(event);
			transaction.fireReceivedRequestHeader(event);
			writer.sendEvent(event);
			new HttpProxyExchange(transaction, event, connection, writer, false, true).execute();
		} catch (EOFException e) {
			logger.log(Level.FINE, host + " stream " + streamId + " ended before a request");
		} catch (Exception e) {
			logger.log(Level.FINE, host + " stream " + streamId + " failed", e);
			// event is still null here when reading the headers or building the event failed.
			connection.reportFailure(event, 0, null, e, true, false);
			if (event != null) {
				event.setException(e);
				transaction.fireTransactionException(event);
			}
		} finally {
			// Both sides are closed before the stream is marked finished and the limiter is
			// released, so the counts drop only after the stream's resources are closed.
			close(connection::close);
			close(writer::close);
			registry.finished(this);
			readLimiter.end();
		}
	}

	/** each side is closed on its own: an unclosed output would hold later streams' turns */
	private void close(Closeable side) {
		try {
			side.close();
		} catch (IOException | RuntimeException e) {
			logger.log(Level.FINE, host + " stream " + streamId + " close failed", e);
		}
	}

	private ProxyEvent newEvent(ProxyEvent connectEvent, ProxyTransaction transaction, HttpFields request) {
		ProxyEvent event = new ProxyEvent(transaction, null);
		event.setProtocol("https");
		event.setHost(host);
		event.setPort(connectEvent.getPort());
		event.setOriginalHost(connectEvent.getOriginalHost());
		event.setClient(connectEvent.getClientAddress(), connectEvent.getClientPort());
		event.setMethod(request.getRequestMethod());
		String path = request.getField(":path");
		// A request without a :path field is recorded with "/" as its file.
		event.setFile(path != null ? path : "/");
		event.setProtocolVersion(request.getRequestProtocolVersion());
		event.setRequestHeader(request);
		return event;
	}
}
