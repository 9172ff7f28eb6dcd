package com.xk72.proxy.http2;

/**
 * Finds the stream handlers for the frames one side sends.
 */
interface StreamResolver {
	int getLastStreamId();

	StreamHandler getReceiver(int streamId);

	StreamHandler getSender(int streamId);

	StreamHandler getOrCreateReceiver(int streamId);

	/**
	 * Creates the receiver for a stream promised on the parent stream.
	 */
	StreamHandler createPromisedReceiver(int parentId, int promisedId);
}
