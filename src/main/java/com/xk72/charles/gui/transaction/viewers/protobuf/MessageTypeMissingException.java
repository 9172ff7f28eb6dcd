package com.xk72.charles.gui.transaction.viewers.protobuf;

/**
 * No message type was given for a protobuf body.
 */
public class MessageTypeMissingException extends Exception {
	public MessageTypeMissingException() {
		// The message is fixed; there is no cause or detail.
		super("No message type specified");
	}
}
