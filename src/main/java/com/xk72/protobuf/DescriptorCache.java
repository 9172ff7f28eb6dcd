package com.xk72.protobuf;

import java.io.IOException;

/**
 * The descriptor loading service under the name the options panel uses; ProtobufDescriptorFactory
 * is the one implementation.
 */
public interface DescriptorCache {
	static DescriptorCache getInstance() {
		// The same shared object as ProtobufDescriptorFactory.getInstance().
		return ProtobufDescriptorFactory.getInstance();
	}

	DescriptorSet load(boolean cache, long ttl, String source) throws IOException;
}
