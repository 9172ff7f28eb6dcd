package com.xk72.proxy.http2;

import java.io.IOException;

/**
 * One side of a stream as the frame handlers see it: frames read from that side go into its input,
 * window updates and resets from the far side act on its output.
 */
final class StreamHandler {

	private final Http2InputStream in;
	private final Http2OutputStream out;
	/** On the server side: response headers wait until the promises read before them reached the client. */
	FlowController promises;

	StreamHandler(Http2InputStream in, Http2OutputStream out) {
		this.in = in;
		this.out = out;
	}

	void receiveData(Frame frame) throws IOException {
		in.receiveFrame(frame);
	}

	void receiveHeaders(Http2Fields fields, boolean endStream) {
		try {
			// Integer.MAX_VALUE waits for every registered promise. On interrupt the flag is
			// restored and the headers are still added.
			if (promises != null)
				promises.awaitTurn(Integer.MAX_VALUE);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		in.addFields(fields, endStream);
	}

	/** the source reset the stream: reading fails, and closing the output relays the code */
	void onReset(int code) {
		in.reset(code);
	}

	/** the destination reset the stream: nothing more is sent to it */
	void onPeerReset(int code) {
		out.endStream();
	}

	/** the destination gave credit: the output may send more and the credit is relayed to the source */
	void updateWindow(int increment) {
		out.reduceWindow(increment);
		in.updateWindow(increment);
	}
}
