package com.xk72.proxy.http2;

import java.util.HashMap;
import java.util.Map;

/**
 * The streams of one connection by id. Finished streams stay known, so late frames for them are
 * not taken for new streams.
 */
final class StreamRegistry {

	private final Map<Integer, Http2Stream> streams = new HashMap<Integer, Http2Stream>();
	private int active, lastClientStreamId, lastServerStreamId;
	/** the push promises still to be relayed to the client */
	final FlowController promises;

	StreamRegistry(FlowController promises) {
		this.promises = promises;
	}

	synchronized void add(Http2Stream stream) {
		int id = stream.getStreamId();
		streams.put(id, stream);
		// Odd ids are client-opened streams and even ids are server-pushed, as RFC 7540 5.1.1
		// assigns them.
		if ((id & 1) == 1)
			lastClientStreamId = Math.max(lastClientStreamId, id);
		else
			lastServerStreamId = Math.max(lastServerStreamId, id);
		active++;
		// start() runs under this lock, so the stream is in the map before its task can finish.
		stream.start(this);
	}

	/**
	 * Only the count drops; the entry stays so that late frames find it.
	 */
	synchronized void finished(Http2Stream stream) {
		active--;
	}

	synchronized int getActiveCount() {
		return active;
	}

	synchronized StreamHandler getClientStream(int id) {
		Http2Stream s = streams.get(id);
		return s == null ? null : s.getClientHandler();
	}

	synchronized StreamHandler getServerStream(int id) {
		Http2Stream s = streams.get(id);
		return s == null ? null : s.getServerHandler();
	}

	synchronized int getLastClientStreamId() {
		return lastClientStreamId;
	}

	synchronized int getLastServerStreamId() {
		return lastServerStreamId;
	}
}
