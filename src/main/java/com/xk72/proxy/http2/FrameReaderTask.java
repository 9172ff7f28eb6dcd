package com.xk72.proxy.http2;

/**
 * Counts the stream exchanges still running. Once the client side has ended, the readers stop
 * when no stream is active, and relay() waits here until the last exchange has finished.
 */
final class FrameReaderTask {

	private int running;
	private boolean stopping;

	synchronized void begin() {
		running++;
	}

	synchronized void end() {
		// Wakes await() so that it checks the count again.
		running--;
		notifyAll();
	}

	synchronized boolean shouldStop(boolean clientSide) {
		return stopping;
	}

	synchronized void release() {
		notifyAll();
	}

	/**
	 * stopping is set before the wait, so shouldStop() turns true while the last exchanges still
	 * run.
	 */
	synchronized void await() throws InterruptedException {
		stopping = true;
		while (running > 0)
			wait();
	}
}
