package com.xk72.protobuf;

/**
 * A message type asked of a descriptor set that does not define it.
 */
public class NoSuchMessageTypeException extends RuntimeException {
	private final String messageType;

	public NoSuchMessageTypeException(String messageType) {
		super("No such message type: " + messageType);
		// Kept apart from the message so callers can use the name without parsing text.
		this.messageType = messageType;
	}

	public String getMessageType() {
		return messageType;
	}
}
