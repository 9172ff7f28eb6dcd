/*
 * Holds the outcome of a protobuf decode: the parsed messages, whether they were read as
 * delimited, the descriptor and type registry used, and an error that is non-null only for
 * heuristic fallback results. The class also carries static timing helpers that derive durations
 * and transfer rates from a Transaction's timestamps. Several of these share getEffectiveEndTime,
 * which treats an unfinished transaction as ending now. When a needed time is missing, each helper
 * returns the caller's default or null.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Message;
import com.xk72.charles.model.Transaction;
import com.xk72.protobuf.ProtobufTypeRegistry;
import com.xk72.proxy.ProxyEventStatus;

import java.util.Date;
import java.util.List;

public class ProtobufDecodeResult {
	private List<Message> messages;
	private boolean delimited;
	/**
	 * Null for a direct descriptor decode; a non-null value makes ProtobufBaseViewer.createView
	 * add an error panel.
	 */
	private Exception error;
	private Descriptor descriptor;

	private ProtobufTypeRegistry registry;
	
	public ProtobufDecodeResult(ProtobufTypeRegistry registry, Descriptor descriptor, boolean isDelimited, List<Message> messages) {
		this(registry, descriptor, isDelimited, messages, null);
	}

	public ProtobufDecodeResult(ProtobufTypeRegistry registry, Descriptor descriptor, boolean isDelimited, List<Message> messages, Exception error) {
		this.registry = registry;
		this.descriptor = descriptor;
		this.delimited = isDelimited;
		this.messages = messages;
		this.error = error;
	}
	
	public final List<Message> getMessages() {
		return messages;
	}
	
	public final boolean isDelimited() {
		return delimited;
	}
	
	public final Message getFirstMessage() {
		// Returns null, not an exception, when no messages were parsed.
		return (messages.isEmpty()) ? null : messages.get(0);
	}

	public final Exception getError() {
		return this.error;
	}

	public final ProtobufTypeRegistry getRegistry() {
		return registry;
	}

	public final Descriptor getDescriptor() {
		return descriptor;
	}
	
	//--------------------------------------------------------------------------
	// GENERIC
	//--------------------------------------------------------------------------
	
	public ProtobufDecodeResult() {
		super();
	}

	public static Long getTotalTime(final Transaction transaction, final Long defaultValue) {
		// Example: a start of 1000 ms and an end of 1450 ms give 450. A missing start, or a
		// finished transaction with no end time, returns defaultValue.
		Date endTime = getEffectiveEndTime(transaction);
		
		if (transaction.getStartTime() == null || endTime == null)
			return defaultValue;
		
		return endTime.getTime() - transaction.getStartTime().getTime();
	}
	
	public static Long getServerWaitTime(final Transaction transaction, final Long defaultValue) {
		if (transaction.getResponseBeginTime() == null)
			return defaultValue;
		
		// Measures from request completion to the first response, or from the start when
		// completion is unknown. For example, completion at 200 and response begin at 350 give
		// 150.
		if (transaction.getRequestCompleteTime() != null)
			return transaction.getResponseBeginTime().getTime() - transaction.getRequestCompleteTime().getTime();
		else if (transaction.getStartTime() != null)
			return transaction.getResponseBeginTime().getTime() - transaction.getStartTime().getTime();
		else
			return defaultValue;
	}
	
	public static Long getRequestDuration(final Transaction transaction, final Long defaultValue) {
		if (transaction.getRequestCompleteTime() == null || transaction.getRequestBeginTime() == null)
			return defaultValue;
		
		return transaction.getRequestCompleteTime().getTime() - transaction.getRequestBeginTime().getTime();
	}
	
	public static Long getResponseDuration(final Transaction transaction, final Long defaultValue) {
		Date endTime = getEffectiveEndTime(transaction);
		
		if (transaction.getResponseBeginTime() == null || endTime == null)
			return defaultValue;
		
		return endTime.getTime() - transaction.getResponseBeginTime().getTime();
	}
	
	public static Date getEffectiveEndTime(Transaction transaction) {
		if (transaction.getEndTime() != null)
			return transaction.getEndTime();
		
		ProxyEventStatus status = transaction.getStatus();
		
		// The other statuses count as still running, so their end is the current time and the
		// derived durations grow on each call.
		if (status == ProxyEventStatus.COMPLETE || status == ProxyEventStatus.EXCEPTION || status == ProxyEventStatus.BLOCKED) {
			// a finished transaction without an end time has no effective end time
			return null;
		} else {
			return new Date();
		}
	}
	
	public static Long getTransferRate(final Transaction transaction, final Long defaultValue) {
		if (transaction.getStartTime() == null)
			return null;
		
		Date endTime = getEffectiveEndTime(transaction);
		if (endTime == null)
			return null;
		
		long elapsed = endTime.getTime() - transaction.getStartTime().getTime();
		long bytes = transaction.getTotalSize();
		
		// Gives bytes per second as 1000 * bytes / elapsed ms; for example, 5000 bytes over 250 ms
		// gives 20000. Zero or negative elapsed time gives null. The rate methods return null
		// rather than defaultValue in every missing case.
		if (elapsed > 0)
			return 1000L * bytes / elapsed;
		else
			return null;
	}

	public static Long getResponseTransferRate(final Transaction transaction, final Long defaultValue) {
		if (transaction.getResponseBeginTime() == null)
			return null;
		
		Date endTime = getEffectiveEndTime(transaction);
		if (endTime == null)
			return null;
		
		long elapsed = endTime.getTime() - transaction.getResponseBeginTime().getTime();
		long bytes = transaction.getTotalResponseSize();
		
		if (elapsed > 0)
			return 1000L * bytes / elapsed;
		else
			return null;
	}

	public static Long getRequestSetupTime(final Transaction transaction, final Long defaultValue) {
		if (transaction.getRequestBeginTime() != null) {
			// Setup time is the gap from start to request begin minus whichever DNS, connect and
			// SSL durations are known. For example, 300 - 40 - 60 - 100 = 100; an unknown phase is
			// simply not subtracted.
			long diff = transaction.getRequestBeginTime().getTime() - transaction.getStartTime().getTime();
			if (transaction.getDnsDuration() != null)
				diff -= transaction.getDnsDuration();
			if (transaction.getConnectDuration() != null)
				diff -= transaction.getConnectDuration();
			if (transaction.getSslDuration() != null)
				diff -= transaction.getSslDuration();
			return diff;
		}
		
		return defaultValue;		
	}
}
