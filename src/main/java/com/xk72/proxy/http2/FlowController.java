package com.xk72.proxy.http2;

import java.util.TreeSet;

/**
 * Keeps header blocks in stream id order (RFC 7540 5.1.1): a stream's turn comes when every
 * registered lower id has been released.
 */
final class FlowController {

	private final TreeSet<Integer> waiting = new TreeSet<Integer>();

	synchronized void register(int id) {
		waiting.add(id);
	}

	synchronized void awaitTurn(int id) throws InterruptedException {
		// Waits while a lower registered id is held; Integer.MAX_VALUE waits until every id is
		// released.
		while (!waiting.isEmpty() && waiting.first() < id)
			wait();
	}

	synchronized void release(int id) {
		if (waiting.remove(id))
			notifyAll();
	}
}
