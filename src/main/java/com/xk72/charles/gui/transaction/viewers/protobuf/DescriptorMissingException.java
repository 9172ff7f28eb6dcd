package com.xk72.charles.gui.transaction.viewers.protobuf;

/**
 * No descriptor source was given for a protobuf body.
 */
public class DescriptorMissingException extends Exception {
	public DescriptorMissingException() {
		// The message is fixed; there is no cause or detail.
		super("No descriptor specified");
	}
}
