package com.xk72.util.css;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.xk72.protobuf.ProtobufTypeRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads protocol buffers messages of one type from a stream, as one message or as a
 * length-delimited sequence.
 */
public class SimpleFormatter {
	private final Descriptor descriptor;
	private final ProtobufTypeRegistry typeRegistry;

	public SimpleFormatter(Descriptor descriptor, ProtobufTypeRegistry typeRegistry) {
		this.descriptor = descriptor;
		this.typeRegistry = typeRegistry;
	}

	public Descriptor getDescriptor() {
		return descriptor;
	}

	public ProtobufTypeRegistry getTypeRegistry() {
		return typeRegistry;
	}

	/**
	 * Missing required fields are allowed, so a partial message still shows.
	 */
	public Message parseMessage(InputStream in) throws IOException {
		// Reads the stream to its end as a single message.
		return DynamicMessage.newBuilder(descriptor).mergeFrom(in).buildPartial();
	}

	public List<Message> parseMessages(InputStream in, boolean delimited) throws IOException {
		List<Message> messages = new ArrayList<Message>();
		if (!delimited) {
			messages.add(parseMessage(in));
			return messages;
		}
		DynamicMessage.Builder builder = DynamicMessage.newBuilder(descriptor);
		// Returns false at a clean end of stream, which ends the loop.
		while (builder.mergeDelimitedFrom(in)) {
			messages.add(builder.buildPartial());
			// A fresh builder for each message, because merging into the old one would add the
			// next message's fields to the previous one.
			builder = DynamicMessage.newBuilder(descriptor);
		}
		return messages;
	}
}
