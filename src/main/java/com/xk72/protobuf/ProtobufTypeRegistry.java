package com.xk72.protobuf;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.TypeRegistry;

/**
 * The message types known when decoding, for resolving google.protobuf.Any values.
 */
public class ProtobufTypeRegistry {
	/**
	 * Shared registry for decoding without a descriptor set. No Any value resolves against it.
	 */
	private static final ProtobufTypeRegistry EMPTY = new ProtobufTypeRegistry(TypeRegistry.getEmptyTypeRegistry());

	private final TypeRegistry typeRegistry;

	ProtobufTypeRegistry(TypeRegistry typeRegistry) {
		this.typeRegistry = typeRegistry;
	}

	ProtobufTypeRegistry(Iterable<Descriptor> types) {
		// Every given message type is registered, so Any values that name one of them can be
		// expanded.
		this(TypeRegistry.newBuilder().add(types).build());
	}

	/** The registry that knows no types. */
	public static ProtobufTypeRegistry getInstance() {
		return EMPTY;
	}

	public TypeRegistry getTypeRegistry() {
		return typeRegistry;
	}
}
