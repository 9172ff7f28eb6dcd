/*
 * Resolves stream ids for frames arriving from the server: received frames go to the server-side
 * half of a stream, and resets and window updates go to its client-side half. HEADERS never create
 * streams here, but each PUSH_PROMISE creates and registers a push stream and returns its
 * client-side half.
 */
package com.xk72.proxy.http2;

final class ServerStreams implements StreamResolver {

	private Http2ProxyHandler handler;

	ServerStreams(Http2ProxyHandler handler) {
		this.handler = handler;
	}

	@Override
	public final int getLastStreamId() {
		return handler.streams.getLastServerStreamId();
	}

	@Override
	public final StreamHandler getReceiver(int streamId) {
		return handler.streams.getServerStream(streamId);
	}

	@Override
	public final StreamHandler getSender(int streamId) {
		return handler.streams.getClientStream(streamId);
	}

	@Override
	public final StreamHandler getOrCreateReceiver(int streamId) {
		return handler.streams.getServerStream(streamId);
	}

	@Override
	public final StreamHandler createPromisedReceiver(int parentId, int promisedId) {
		Http2Stream stream = handler.newPushStream(parentId, promisedId);
		handler.streams.add(stream);
		return handler.streams.getClientStream(promisedId);
	}
}
