/*
 * Turns a FileDescriptorSet into a name-indexed table of message types and hands out formatters
 * for them. The constructor first indexes the set's file protos by name. It then builds each file
 * depth-first through build, which builds a file's imports before the file and caches the results
 * in a shared map. An import missing from the set may be taken from the bundled well-known types.
 * Message types of the built files, nested ones included, are collected by full name, and one type
 * registry over them is shared by every formatter.
 */
package com.xk72.protobuf;

import com.google.protobuf.AnyProto;
import com.google.protobuf.ApiProto;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.DescriptorValidationException;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DurationProto;
import com.google.protobuf.EmptyProto;
import com.google.protobuf.FieldMaskProto;
import com.google.protobuf.SourceContextProto;
import com.google.protobuf.StructProto;
import com.google.protobuf.TimestampProto;
import com.google.protobuf.TypeProto;
import com.google.protobuf.WrappersProto;
import com.xk72.util.css.SimpleFormatter;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The message types of a FileDescriptorSet, as written by protoc --descriptor_set_out.
 */
public class ProtobufDescriptorSet implements DescriptorSet {
	/**
	 * Matched by file name when the set lacks an import; a match returns the library's prebuilt
	 * descriptor and is not added to the built map.
	 */
	private static final FileDescriptor[] WELL_KNOWN = {AnyProto.getDescriptor(), ApiProto.getDescriptor(), DescriptorProtos.getDescriptor(),
			DurationProto.getDescriptor(), EmptyProto.getDescriptor(), FieldMaskProto.getDescriptor(), SourceContextProto.getDescriptor(),
			StructProto.getDescriptor(), TimestampProto.getDescriptor(), TypeProto.getDescriptor(), WrappersProto.getDescriptor()};

	/**
	 * The TreeMap keeps getMessageTypes sorted by full name; keys carry no leading dot.
	 */
	private final Map<String, Descriptor> types = new TreeMap<String, Descriptor>();
	private final ProtobufTypeRegistry typeRegistry;

	public ProtobufDescriptorSet(FileDescriptorSet set) throws IOException {
		Map<String, FileDescriptorProto> protos = new HashMap<String, FileDescriptorProto>();
		// Indexing every file before building lets build find a dependency listed later in the
		// set; for a duplicated file name the last proto wins.
		for (FileDescriptorProto proto : set.getFileList())
			protos.put(proto.getName(), proto);
		Map<String, FileDescriptor> built = new HashMap<String, FileDescriptor>();
		try {
			// Files already built as someone's dependency come back from the cache, so each file
			// is built once.
			for (FileDescriptorProto proto : set.getFileList())
				build(proto.getName(), protos, built);
		} catch (DescriptorValidationException e) {
			// Validation failures are rethrown as IOException so callers handle a single exception
			// type.
			throw new IOException("Invalid descriptor: " + e.getMessage(), e);
		}
		// Only files from the set are in built, so types of well-known files used just as imports
		// are not registered.
		for (FileDescriptor file : built.values())
			addTypes(file.getMessageTypes());
		// Created after every type is collected, so the registry can resolve any message type from
		// the set.
		typeRegistry = new ProtobufTypeRegistry(types.values());
	}

	/**
	 * Returns the cached descriptor, a well-known one, or builds the named file after recursively
	 * building each of its dependencies.
	 */
	private static FileDescriptor build(String name, Map<String, FileDescriptorProto> protos, Map<String, FileDescriptor> built) throws DescriptorValidationException, IOException {
		FileDescriptor file = built.get(name);
		if (file != null)
			return file;
		FileDescriptorProto proto = protos.get(name);
		if (proto == null) {
			// protoc leaves imports out unless --include_imports; the well-known types are built in
			for (FileDescriptor known : WELL_KNOWN)
				if (known.getName().equals(name))
					return known;
			throw new IOException("Descriptor set lacks the dependency " + name);
		}
		// Dependencies are passed in the same order the proto declares them.
		FileDescriptor[] deps = new FileDescriptor[proto.getDependencyCount()];
		for (int i = 0; i < deps.length; i++)
			deps[i] = build(proto.getDependency(i), protos, built);
		// buildFrom links and validates the file against its dependencies and throws
		// DescriptorValidationException on a problem.
		file = FileDescriptor.buildFrom(proto, deps);
		built.put(name, file);
		return file;
	}

	private void addTypes(List<Descriptor> descriptors) {
		for (Descriptor d : descriptors) {
			// Nested types get their own entries, e.g. pkg.Outer and pkg.Outer.Inner; a repeated
			// full name overwrites the earlier one.
			types.put(d.getFullName(), d);
			addTypes(d.getNestedTypes());
		}
	}

	@Override
	public Set<String> getMessageTypes() {
		return Collections.unmodifiableSet(types.keySet());
	}

	/**
	 * A formatter for the named type; a leading '.' on the name is allowed.
	 */
	public SimpleFormatter getFormatter(String messageType) {
		// Strips one leading dot, so ".pkg.Msg" and "pkg.Msg" find the same descriptor.
		Descriptor descriptor = types.get(messageType.startsWith(".") ? messageType.substring(1) : messageType);
		if (descriptor == null)
			throw new NoSuchMessageTypeException(messageType);
		return new SimpleFormatter(descriptor, typeRegistry);
	}
}
