package com.xk72.proxy.http2;

import com.xk72.net.HostMatcher;
import com.xk72.net.HostPattern;
import com.xk72.proxy.LocalConnection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.log.ProxyEventLogger;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.http.HttpRequestHead;
import com.xk72.util.TaskScheduler;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Http2ProxyHandler {
	
	private static String PUSH_PROMISE_ATTRIBUTE = "Http2ProxyHandler.disablePushPromise";
	
	public static void markPushPromiseDisabled(ProxyEvent event, Collection<? extends HostPattern> patterns, String reason) {
		if (HostMatcher.matches(event.toLocation(), patterns, true, true))
			event.setAttribute(PUSH_PROMISE_ATTRIBUTE, reason);
	}

	private final AtomicBoolean streamOpened = new AtomicBoolean(false);
	
	private final ProxyEventLogger eventLog;
	private final ProxyEvent event;
	final HttpRequestHead httpRequest;
	private final LocalConnection localConnection;
	private final ConnectRemoteConnection remoteConnection;
	
	private final Http2ProxyHandler$Http2EndPoint serverEndPoint;
	private final Http2ProxyHandler$Http2EndPoint clientEndPoint;
	
	final FrameReaderTask frameReader;
	
	private final String pushPromiseReason;
	
	private final FlowController clientBuffer = new FlowController();
	private final FlowController serverBuffer = new FlowController();
	
	public Http2ProxyHandler(ProxyEventLogger eventLog, ProxyEvent event, HttpRequestHead httpRequest, LocalConnection localConnection, ConnectRemoteConnection remoteConnection) {
		this.eventLog = eventLog;
		this.event = event;
		this.httpRequest = httpRequest;
		this.localConnection = localConnection;
		this.remoteConnection = remoteConnection;
		
		Object reason = this.event.getAttribute(PUSH_PROMISE_ATTRIBUTE);
		this.pushPromiseReason = reason == null ? null : String.valueOf(reason);
		
		String host = this.remoteConnection.getHost();
		this.clientEndPoint = new Http2ProxyHandler$Http2EndPoint(Http2ProxyHandler$Http2EndPoint$EndPointType.CLIENT, host, localConnection.getInputStream(), localConnection.getOutputStream());
		this.serverEndPoint = new Http2ProxyHandler$Http2EndPoint(Http2ProxyHandler$Http2EndPoint$EndPointType.SERVER, host, this.remoteConnection.getInputStream(), this.remoteConnection.getOutputStream());
		this.frameReader = new FrameReaderTask();
	}
	
	public final void relay() throws IOException {
		sendConnectionPreface();
		
		eventLog.logEvent(event);
		
		FrameHandler clientFrameHandler = new FrameHandler(pushPromiseReason != null, clientEndPoint, serverEndPoint, new ClientStreams(this), new ClientFrameReader(this));
		FrameHandler serverFrameHandler = new FrameHandler(false, serverEndPoint, clientEndPoint, new ServerStreams(this), new ServerFrameReader(this));
		
		Future futureServer = TaskScheduler.submit(clientFrameHandler);
		TaskScheduler.submit(serverFrameHandler);
		
		try {
			futureServer.get();
		} catch (InterruptedException | ExecutionException e) {
		}
		
		try {
			frameReader.await();
		} catch (InterruptedException e) {
		}
		
		if (clientFrameHandler.getError() != null)
			throw clientFrameHandler.getError();
		
		if (serverFrameHandler.getError() != null)
			throw serverFrameHandler.getError();
	}
	
	public final Http2Stream newStream(int streamId) {
		StreamSettings clientSettings = new StreamSettings(streamId, clientEndPoint);
		StreamSettings serverSettings = new StreamSettings(streamId, serverEndPoint);
		
		Http2OutputStream clientResponse = new Http2OutputStream(null, streamId, serverSettings, clientEndPoint);
		Http2OutputStream serverRequest = new Http2OutputStream(clientBuffer, streamId, clientSettings, serverEndPoint);
		
		return new Http2Stream(remoteConnection.getHost(), frameReader, eventLog, streamId,
				new Http2Connection(localConnection, clientSettings, clientResponse),
				new Http2ResponseWriter(remoteConnection, event, !streamOpened.getAndSet(true), serverSettings, serverRequest, new ClientEventListener(this)));
	}
	
	public final Http2Stream newPushStream(int parentStreamId, int pushStreamId) {
		StreamSettings parentServerSettings = new StreamSettings(parentStreamId, serverEndPoint);
		StreamSettings serverSettings = new StreamSettings(pushStreamId, serverEndPoint);
		
		Http2OutputStream clientRequest = new Http2OutputStream(null, pushStreamId, serverSettings, clientEndPoint);
		PushPromiseOutputStream serverRequest = new PushPromiseOutputStream(serverBuffer, pushStreamId, parentStreamId, parentServerSettings, serverEndPoint, serverSettings, clientEndPoint);
		
		return new Http2Stream(remoteConnection.getHost(), frameReader, eventLog, pushStreamId,
				new Http2Connection(localConnection, parentServerSettings, clientRequest),
				new Http2ResponseWriter(remoteConnection, event, false, serverSettings, serverRequest, new ServerEventListener(this)));
	}
	
	protected final void applyPushPromiseSetting(ProxyEvent event) {
		if (pushPromiseReason != null)
			event.setConnectionAttribute("Push Promise Disabled", pushPromiseReason);
	}
	
	private void sendConnectionPreface() throws IOException {
		byte[] buf = new byte[24];
		localConnection.getInputStream().readFully(buf, 0, 24);
		remoteConnection.getOutputStream().write(buf, 0, 24);
	}
	
}
