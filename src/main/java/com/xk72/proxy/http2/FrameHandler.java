/*
 * Pumps HTTP/2 frames from one endpoint to the other on its own thread: run reads frames through
 * the FrameReader until it returns null or input ends, and dispatches each frame by type. DATA,
 * header and reset frames go to stream handlers found through the StreamResolver. SETTINGS, GOAWAY
 * and connection-level WINDOW_UPDATE frames update both endpoints, and all but WINDOW_UPDATE are
 * then forwarded to the write endpoint. However the loop ends, a GOAWAY is sent if none was sent
 * yet and the read endpoint is shut down, and a failure is kept for getError.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.http2.Http2ProxyHandler.Http2EndPoint;

import java.io.EOFException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FrameHandler implements Runnable {

	private static final Logger logger = Logger.getLogger("com.xk72.proxy.http2.Http2ProxyHandler.FrameHandler");

	/**
	 * When true, SETTINGS frames passing through are rewritten so that the receiving peer sees
	 * push disabled.
	 */
	private final boolean disablePush;
	private final Http2EndPoint readEndPoint;
	private final Http2EndPoint writeEndPoint;
	private final StreamResolver streams;
	private final FrameReader frameReader;

	/**
	 * Set only when run ends on an IOException or a RuntimeException; it stays null after a null
	 * frame or an EOFException.
	 */
	private IOException error;

	public FrameHandler(boolean disablePush, Http2EndPoint readEndPoint, Http2EndPoint writeEndPoint, StreamResolver streams, FrameReader frameReader) {
		this.disablePush = disablePush;
		this.readEndPoint = readEndPoint;
		this.writeEndPoint = writeEndPoint;
		this.streams = streams;
		this.frameReader = frameReader;
	}

	@Override
	public void run() {
		try {
			// One 16-byte buffer is reused for every read in this loop.
			byte[] frameBuffer = new byte[16];
			Frame frame;
			// A null frame ends the loop normally, and the finally block still runs.
			while((frame = frameReader.readFrame(readEndPoint, frameBuffer)) != null) {
				logFrame(frame, readEndPoint);

				switch(frame.getType()) {
					case DATA:
						StreamHandler streamHandler;
						// DATA for a stream the resolver no longer knows is logged and dropped
						// rather than forwarded.
						if((streamHandler = streams.getReceiver(frame.getStreamId())) != null) {
							try {
								streamHandler.receiveData(frame);
							} catch(IOException e) {
								logger.log(Level.INFO, readEndPoint + " frame handler error writing to stream handler", e);
							}
						} else {
							logger.log(Level.INFO, readEndPoint + " sent " + frame.getType() + " frame for defunct stream " + frame.getStreamId());
						}
						break;
					case RST_STREAM:
						// The error code is the 4 bytes right after the 9-byte frame header.
						int errorCode = Frame.readInt(frame.getBytes(), 9);
						// The receiving half treats the reset as its own and the sending half as a
						// reset from the peer; either half may be absent.
						if ((streamHandler = streams.getReceiver(frame.getStreamId())) != null)
							streamHandler.onReset(errorCode);
						if ((streamHandler = streams.getSender(frame.getStreamId())) != null)
							streamHandler.onPeerReset(errorCode);
						break;
					case HEADERS:
					case PUSH_PROMISE:
					case CONTINUATION:
						// The fields are passed on only when decode returns non-null; for a null
						// result nothing is delivered for this frame.
						Http2Fields fields = readEndPoint.headerDecoder.decode(frame);
						if (!readEndPoint.headerDecoder.isPushPromise()) {
							if (fields != null) {
								if (logger.isLoggable(Level.FINE))
									logger.log(Level.FINE, "Parsed  " + readEndPoint + " header " + frame.getStreamId() + " '" + fields.getDisplayString() + "'");

								// On the client side this creates the stream on its first HEADERS;
								// the server side only looks it up, so an unknown id is logged
								// here.
								if ((streamHandler = streams.getOrCreateReceiver(frame.getStreamId())) != null) {
									streamHandler.receiveHeaders(fields, readEndPoint.headerDecoder.isEndStream());
								} else {
									logger.log(Level.INFO, readEndPoint + " sent " + frame.getType() + " frame for defunct stream " + frame.getStreamId());
								}
							}
						} else {
							if (fields != null) {
								// The promised stream is created for the id carried in the
								// PUSH_PROMISE, and its headers are delivered with end of stream
								// set.
								streams.createPromisedReceiver(frame.getStreamId(), readEndPoint.headerDecoder.getPromisedStreamId()).receiveHeaders(fields, true);
							}
						}
						break;
					case SETTINGS:
						// The rewrite comes before the settings are applied, so both endpoints
						// also record push as disabled.
						frame = disablePushSetting(frame);
						// Only non-ACK settings change state: the write side records them as its
						// peer's settings and the read side as its own.
						if(!frame.hasFlag(Frame.FLAG_ACK)) { // ACK
							writeEndPoint.applyPeerSettings(frame);
							readEndPoint.applySettings(frame);
						}
						// Both ACKs and new settings are forwarded, so the two peers acknowledge
						// each other through the proxy.
						Frame.send(writeEndPoint, frame);
						break;
					case GOAWAY:
						// After the 9-byte header, 4 bytes of last stream id come before the error
						// code at offset 13.
						int goAwayCode = Frame.readInt(frame.getBytes(), 13);
						readEndPoint.receivedGoAway(goAwayCode);

						Frame.send(writeEndPoint, frame);
						// Recording the code here keeps the finally block from sending a second
						// GOAWAY.
						writeEndPoint.sentGoAway(goAwayCode);
						break;
					case WINDOW_UPDATE:
						int streamId = frame.getStreamId();
						// The increment is read the same way as a stream id, from offset 9.
						int increment = Frame.readStreamId(frame.getBytes(), 9);

						// Stream 0 is the connection window: the read endpoint records the update,
						// and the value it returns becomes the write endpoint's window size.
						if(streamId == 0) {
							increment = readEndPoint.receiveWindowUpdate(increment);
							writeEndPoint.setWindowSize(increment);
						} else {
						    if ((streamHandler = streams.getSender(streamId)) != null) {
                                streamHandler.updateWindow(increment);
                                readEndPoint.receiveWindowUpdate(0);
                            }
                        }
						break;
					default:
						// PING, PRIORITY and any other type are forwarded unchanged.
						Frame.send(writeEndPoint, frame);
				}
			}
		} catch(EOFException ignored) {
			logger.log(Level.FINE, readEndPoint + " frame handler ended");
		} catch(IOException e) {
			error = e;
			logger.log(Level.INFO, readEndPoint + " frame handler error", e);
		} catch(RuntimeException e) {
			// Runtime failures, such as the IllegalStateException for a client push promise, are
			// wrapped so getError reports a single type.
			error = new IOException(e);
			logger.log(Level.INFO, readEndPoint + " frame handler runtime error", e);
		} finally {
			if(writeEndPoint.getGoAwayCode() < 0) {            // send a GOAWAY if none has been sent yet
				// The payload is 8 bytes: the last stream id seen on this side, then the error
				// code.
				byte[] payload = new byte[8];
				Frame.writeStreamId(payload, 0, streams.getLastStreamId()); // last stream id
				Frame.writeInt(payload, 4, 0); // no error

				// Send failures are ignored so that the shutdown below still runs.
				try {
					Frame.send(writeEndPoint, new Frame(Frame.Type.GOAWAY, (byte)0, 0, payload, 0, 8));
				} catch(IOException ignored) {}
			}

			// This runs on every exit path, including a null frame from the reader.
			readEndPoint.shutdown();
		}
	}

	/**
	 * With disablePush set, a non-ACK SETTINGS frame is rewritten to turn push off.
	 */
	private Frame disablePushSetting(Frame frame) {
		if (disablePush && !frame.hasFlag(Frame.FLAG_ACK)) {
			byte[] buffer = frame.getBytes();
			// Settings start after the 9-byte frame header.
			int from = 9;
			// each setting is a 2 byte key and a 4 byte value
			while (from + 6 <= buffer.length) {
				// Reading the 2-byte key advances from, so from now points at the 4-byte value
				// used by readInt and writeInt.
				int key = ((buffer[from++] & 0xff) << 8) + (buffer[from++] & 0xff);
				int value = Frame.readInt(buffer, from);
				if (key == 2) { // SETTINGS_ENABLE_PUSH
					// Push is already off, so the frame is forwarded as it is.
					if (value == 0)
						return frame;
					// The value is overwritten in the frame's own buffer, and the break then falls
					// through to the append below, so a second enable-push setting of 0 is added.
					Frame.writeInt(buffer, from, 0);
					break;
				}
				from += 4;
			}

			// Example: a frame with one setting is 15 bytes; the copy is 21 bytes, and its payload
			// length of 12 is written big-endian into the first 3 header bytes.
			byte[] copy = new byte[buffer.length + 6];
			System.arraycopy(buffer, 0, copy, 0, buffer.length);

			int payloadLength = copy.length - 9;
			copy[0] = (byte)(payloadLength >>> 16);
			copy[1] = (byte)(payloadLength >>> 8);
			copy[2] = (byte)(payloadLength);

			// The 6 appended bytes hold key 2 (enable push) with value 0.
			Frame.writeShort(copy, copy.length - 6, (short) 2);
			Frame.writeInt(copy, copy.length - 4, 0);

			return new Frame(copy);
		}

		return frame;
	}

	private static void logFrame(Frame frame, Http2EndPoint endPoint) {
		// Messages are built only when FINE logging is enabled.
		if(logger.isLoggable(Level.FINE)) {
			String message = null;

			switch (frame.getType()) {
				case CONTINUATION:
					message = endPoint + " continuation " + frame.getStreamId();
					if (!frame.hasFlag(Frame.FLAG_END_HEADERS))
						message += " cont...";
					break;
				case DATA:
					message = endPoint + " data stream: " +  frame.getStreamId() + " size: " + frame.getPayloadLength();
					if (frame.hasFlag(Frame.FLAG_END_STREAM))
						message += " END";
					// The pad length is read only if a payload byte follows the 9-byte header.
					if (frame.hasFlag(Frame.FLAG_PADDED) && frame.getBytes().length > 9)
						message += " with " + (frame.getBytes()[9] & 0xff) + " bytes of padding";
					break;
				case HEADERS:
					message = endPoint + " headers " + frame.getStreamId();
					if (frame.hasFlag(Frame.FLAG_END_STREAM))
						message += " END";
					if (!frame.hasFlag(Frame.FLAG_END_HEADERS))
						message += " cont...";
					if (frame.hasFlag(Frame.FLAG_PADDED) && frame.getBytes().length > 9)
						message += " with " + (frame.getBytes()[9] & 0xff) + " bytes of padding";
					break;
				case GOAWAY:
					message = endPoint + " go away with lastStreamId " + Frame.readStreamId(frame.getBytes(), 9) + " and error code 0x" + Integer.toHexString(Frame.readInt(frame.getBytes(), 13));
					break;
				case PING:
					if (frame.hasFlag(Frame.FLAG_ACK))
						message = endPoint + " ping response";
					else
						message = endPoint + " ping";
					break;
				case PRIORITY:
					// The dependency id is at offset 9 and the weight byte at offset 13, printed
					// as the raw byte value.
					message = endPoint + " priority " + frame.getStreamId() + " -> " + Frame.readStreamId(frame.getBytes(), 9) + " weight: " + frame.getBytes()[13];
					break;
				case PUSH_PROMISE:
					// When PADDED is set, the promised id follows the pad length byte, so it is
					// read at offset 10 instead of 9.
					message = endPoint + " promise " + frame.getStreamId() + " for " + Frame.readStreamId(frame.getBytes(), 9 + (frame.hasFlag(Frame.FLAG_PADDED) ? 1 : 0));
					break;
				case SETTINGS:
					message = endPoint + " settings " + frame.getStreamId();
					if (frame.hasFlag(Frame.FLAG_ACK))
						message += " ack";
					break;
				case RST_STREAM:
					message = endPoint + " reset stream " + frame.getStreamId() + " with error code 0x" + Integer.toHexString(Frame.readInt(frame.getBytes(), 9));
					break;
				case WINDOW_UPDATE:
					message = endPoint + " window update for " + frame.getStreamId() + " " + Frame.readInt(frame.getBytes(), 9);
					break;
			}

			// Types with no case above get a generic message with their type and stream id.
			if (message == null)
				message = endPoint + " " + frame.getType() + " " + frame.getStreamId();

			logger.log(Level.FINE, "Receive " + message);
		}
	}

	/**
	 * Null unless run ended on an IOException or a RuntimeException.
	 */
	public final IOException getError() {
		return error;
	}
}
