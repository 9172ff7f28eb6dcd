package com.xk72.protobuf;

import java.util.Set;

/**
 * A loaded descriptor set, as the options panel sees it.
 */
public interface DescriptorSet {
	/** The full names of every message type, nested ones included. */
	Set<String> getMessageTypes();
}
