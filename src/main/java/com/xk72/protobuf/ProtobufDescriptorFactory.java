package com.xk72.protobuf;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Descriptors.DescriptorValidationException;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.xk72.util.css.SimpleFormatter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads descriptor sets from a file path or URL (a scheme of two letters or more), optionally
 * keeping them for a time, and gives the descriptorless formatter used for heuristic decoding.
 */
public class ProtobufDescriptorFactory implements DescriptorCache {
	private static final ProtobufDescriptorFactory INSTANCE = new ProtobufDescriptorFactory();

	private final SimpleFormatter defaultFormatter;
	private final Map<String, Cached> cache = new HashMap<String, Cached>();

	private static final class Cached {
		final ProtobufDescriptorSet set;
		final long loaded = System.currentTimeMillis();

		Cached(ProtobufDescriptorSet set) {
			this.set = set;
		}
	}

	private ProtobufDescriptorFactory() {
		// One message "Empty" with no fields, so every field parsed against it is unknown.
		FileDescriptorProto empty = FileDescriptorProto.newBuilder().setName("empty.proto")
				.addMessageType(DescriptorProto.newBuilder().setName("Empty")).build();
		try {
			defaultFormatter = new SimpleFormatter(FileDescriptor.buildFrom(empty, new FileDescriptor[0]).getMessageTypes().get(0), ProtobufTypeRegistry.getInstance());
		} catch (DescriptorValidationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static ProtobufDescriptorFactory getInstance() {
		return INSTANCE;
	}

	/** Parses any message into unknown fields only. */
	public SimpleFormatter getDefaultFormatter() {
		return defaultFormatter;
	}

	/**
	 * With cache on, a set loaded from the same source less than ttl milliseconds ago is reused.
	 */
	public ProtobufDescriptorSet getDescriptorSet(boolean cache, long ttl, String source) throws IOException {
		if (cache) {
			synchronized (this.cache) {
				Cached cached = this.cache.get(source);
				// E.g. loaded at 10 000 ms with ttl 60 000: reused until 70 000 ms; a ttl of 0 or
				// less never reuses.
				if (cached != null && System.currentTimeMillis() - cached.loaded < ttl)
					return cached.set;
			}
		}
		// Loading runs outside the lock, so two callers may both load; the later put wins.
		ProtobufDescriptorSet set;
		// The scheme needs two or more characters, so "C:\\protos\\set.desc" is read as a file.
		try (InputStream in = source.matches("[A-Za-z][A-Za-z0-9+.-]+:.*") ? new URL(source).openStream() : new FileInputStream(source)) {
			set = new ProtobufDescriptorSet(FileDescriptorSet.parseFrom(in));
		}
		if (cache) {
			synchronized (this.cache) {
				this.cache.put(source, new Cached(set));
			}
		}
		return set;
	}

	@Override
	public DescriptorSet load(boolean cache, long ttl, String source) throws IOException {
		return getDescriptorSet(cache, ttl, source);
	}
}
