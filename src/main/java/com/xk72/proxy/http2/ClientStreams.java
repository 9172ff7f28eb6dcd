/*
 * Resolves stream ids for frames arriving from the client: received frames go to the client-side
 * half of a stream, and resets and window updates go to its server-side half. A HEADERS frame for
 * an unknown id creates and registers a new stream, and push promises from a client are refused
 * with an exception.
 */
package com.xk72.proxy.http2;

final class ClientStreams implements StreamResolver {

	private Http2ProxyHandler handler;

	ClientStreams(Http2ProxyHandler handler) {
		this.handler = handler;
	}

	@Override
	public final int getLastStreamId() {
		return handler.streams.getLastClientStreamId();
	}

	@Override
	public final StreamHandler getReceiver(int streamId) {
		return handler.streams.getClientStream(streamId);
	}

	@Override
	public final StreamHandler getSender(int streamId) {
		return handler.streams.getServerStream(streamId);
	}

	@Override
	public final StreamHandler getOrCreateReceiver(int streamId) {
		StreamHandler receiver;

		if((receiver = handler.streams.getClientStream(streamId)) == null) {
			Http2Stream stream = handler.newStream(streamId);
			handler.streams.add(stream);
			// The handler is looked up again after add, so the one returned is the one the
			// registry holds for this id.
			receiver = handler.streams.getClientStream(streamId);
		}

		return receiver;
	}

	@Override
	public final StreamHandler createPromisedReceiver(int parentId, int promisedId) {
		throw new IllegalStateException("Clients cannot create promise streams");
	}
}
