/*
 * Base for viewers that decode Protocol Buffers bodies and hand the result to a subclass's
 * buildView. There are two sources for the descriptor location, message type and delimited flag.
 * When a content-type config has been injected, it supplies them. Otherwise they come from the
 * Content-Type parameters desc, messageType and delimited. decodeBody first decodes with the named
 * descriptor. On failure it falls back to heuristic parsing with the factory's default formatter,
 * reparsing unknown length-delimited fields as nested messages, and stores the original error in
 * the result. createView then shows the heuristic view beside an error panel. createExceptionView
 * maps known exception types to readable messages.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.DescriptorValidationException;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.UnknownFieldSet.Field;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ProtobufConfiguration;
import com.xk72.charles.gui.transaction.viewers.ContentTypeAware;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer$ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager$ViewerContentTypeConfig;
import com.xk72.charles.gui.transaction.viewers.lib.BaseTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.TimeComparison;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerHeaderUtils;
import com.xk72.charles.lib.HeaderUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.protobuf.NoSuchMessageTypeException;
import com.xk72.protobuf.ProtobufDescriptorFactory;
import com.xk72.protobuf.ProtobufDescriptorSet;
import com.xk72.protobuf.ProtobufTypeRegistry;
import com.xk72.util.css.SimpleFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;

public abstract class ProtobufBaseViewer extends BaseTransactionViewer implements ContentTypeAware {
	/**
	 * Both MIME type names are matched in accepts with exact, case-sensitive equals.
	 */
	private static String protobufMimeType = "application/x-protobuf";
	private static String googleProtobufMimeType = "application/x-google-protobuf";
	
	/**
	 * Null until setContentTypeConfig is called; while it is null, decodeBody reads its settings
	 * from the Content-Type header.
	 */
	private TransactionViewerContentTypeManager$ViewerContentTypeConfig contentTypeConfig;
	
	@Override
	public final TransactionViewer$ViewerContentType getViewerContentType() {
		return TransactionViewer$ViewerContentType.PROTOBUF;
	}
	
	@Override
	public boolean accepts(Transaction transaction, int directionMask) {
		String mimeType;
		return (mimeType = ViewerHeaderUtils.getMimeType(transaction, directionMask)) != null && (mimeType.equals(protobufMimeType) || mimeType.equals(googleProtobufMimeType));
	}
	
	@Override
	public final void setContentTypeConfig(TransactionViewerContentTypeManager$ViewerContentTypeConfig contentTypeConfig) {
		this.contentTypeConfig = contentTypeConfig;
	}
	
	@Override
	public TimeComparison createView(final Transaction transaction, final int directionMask) {
		try {
			ProtobufDecodeResult decodeResult = decodeBody(transaction, directionMask);
			TimeComparison view = buildView(decodeResult, transaction);
			
			// A non-null error means the descriptor decode failed and the messages came from the
			// heuristic fallback.
			if (decodeResult.getError() == null) {
				return view;
			} else {
				// heuristic decode also succeeded
				TimeComparison errorView = createExceptionView(transaction, decodeResult.getError());
				// The error view's component is passed along with the decoded view's primary and
				// secondary components, so the failure reason appears next to the heuristic
				// result.
				return new TimeComparison(view.getComponent(), view.getSecondaryComponent(), errorView.getComponent());
			}
		} catch (Exception ex) {
			// Catches everything thrown by decoding or by buildView, including the original
			// descriptor error that is rethrown when the fallback also fails.
			return createExceptionView(transaction, ex);
		}
	}
	
	protected abstract TimeComparison buildView(ProtobufDecodeResult result, Transaction transaction);

	protected final ProtobufDecodeResult decodeBody(Transaction transaction, int directionMask) throws DescriptorMissingException, MessageTypeMissingException, IOException, MimeTypeParseException {
		String descriptorSource;
		String messageType;
		
		// A Boolean rather than a boolean: null means no delimited setting was given, which makes
		// decodeBody try both framings.
		Boolean isDelimited;
		
		if (contentTypeConfig == null) {
			MimeType mimeType;
			// This parse sits outside the try below, so a malformed Content-Type throws
			// MimeTypeParseException straight out of decodeBody with no heuristic fallback.
			mimeType = new MimeType(HeaderUtils.getContentType(getHeaders(transaction, directionMask)));
			
			descriptorSource = mimeType.getParameter("desc");
			messageType = mimeType.getParameter("messageType");
			// Boolean.valueOf gives true only for "true" in any letter case; any other present
			// value means false.
			isDelimited = mimeType.getParameter("delimited") == null ? null : Boolean.valueOf(mimeType.getParameter("delimited"));
		} else {
			descriptorSource = contentTypeConfig.getProtobufDescriptor();
			messageType = contentTypeConfig.getProtobufMessageType();
			isDelimited = contentTypeConfig.isProtobufDelimited();
		}
		
		// When the flag is unset, up to four attempts are made in this order: descriptor not
		// delimited, descriptor delimited, heuristic not delimited, heuristic delimited. The first
		// one that succeeds wins.
		final ProtobufDescriptorFactory descriptorFactory = ProtobufDescriptorFactory.getInstance();
		
		try {
			if (isDelimited != null) {
				// delimited flag has a value
				return decodeWithDescriptor(transaction, directionMask, descriptorSource, messageType, isDelimited, descriptorFactory);
			} else {
				// delimited flag does not have a value (i.e. was not set by user)
				
				try {
					// assume not delimited
					return decodeWithDescriptor(transaction, directionMask, descriptorSource, messageType, false, descriptorFactory);
				} catch (Exception errorWhileNotDelimited) {
					try {
						// maybe its actually delimited?
						return decodeWithDescriptor(transaction, directionMask, descriptorSource, messageType, true, descriptorFactory);
					} catch (Exception errorWhileDelimited) {
						// in any case somethings wrong; report original error when assuming not delimited
						throw errorWhileNotDelimited;
					}
				}
			}

		} catch (Exception ex) {
			// When the flag is unset, ex is the not-delimited descriptor error, so it is the error
			// both the heuristic result and the final rethrow report.
			if (isDelimited == null) {
				try {
					// assume not delimited
					return decodeWithFallback(transaction, directionMask, false, descriptorFactory, ex);
				} catch (Exception errorWhileNotDelimited) {
					try {
						// maybe its actually delimited?
						return decodeWithFallback(transaction, directionMask, true, descriptorFactory, ex);
					} catch (Exception errorWhileDelimited) {
						// in any case somethings wrong; report original error when assuming not delimited
						throw ex;
					}
				}
			} else {
				//------------------------------------------------------------------------------------------
				// fallback to heuristics
				//------------------------------------------------------------------------------------------
				try {
					// With an explicit flag, only one heuristic pass is made, using the same
					// framing.
					return decodeWithFallback(transaction, directionMask, isDelimited, descriptorFactory, ex);
				} catch (Exception heurEx) {
					// in any case somethings wrong; report original error
					throw ex;
				}
			}
		}
	}
	
	private ProtobufDecodeResult decodeWithFallback(Transaction transaction, int directionMask, boolean isDelimited, final ProtobufDescriptorFactory descriptorFactory, Exception originalError) throws IOException {
		// Each decode opens a fresh body stream, which lets the retries above reread the body from
		// the start; the stream is closed even when parsing throws.
		InputStream bodyInput = getBodyStream(transaction, directionMask);
		try {
			SimpleFormatter defaultFormatter = descriptorFactory.getDefaultFormatter();
			final List<Message> messages = new ArrayList<Message>();
			// Each top-level message is rewritten so its nested unknown fields become visible.
			for (Message message: defaultFormatter.parseMessages(bodyInput, isDelimited)) {
				message = parseUnknownFieldsInMessage(defaultFormatter, message);
				messages.add(message);
			}
			
			// Keeps originalError, which is what marks this result as a heuristic decode for
			// createView.
			return new ProtobufDecodeResult(ProtobufTypeRegistry.getInstance(), defaultFormatter.getDescriptor(), isDelimited, messages, originalError);
		} finally {
			bodyInput.close();
		}
	}

	private Message parseUnknownFieldsInMessage(SimpleFormatter formatter, Message message) throws IOException {
		UnknownFieldSet orig = message.getUnknownFields();
		UnknownFieldSet newSet = parseUnknownFields(formatter, orig);
		// The identity check works because parseUnknownFields returns the very same set when
		// nothing was reparsed; the message is rebuilt only when the set changed.
		if (newSet != orig)
			return message.toBuilder().setUnknownFields(newSet).build();
		else
			return message;
	}

	/**
	 * For each unknown field number, every length-delimited value is tried as a message. If all of
	 * them parse, the field is replaced by groups holding each parsed message's unknown fields,
	 * expanded recursively. For example, field 3 holding two parseable byte strings becomes field
	 * 3 with two groups.
	 */
	private UnknownFieldSet parseUnknownFields(SimpleFormatter formatter, UnknownFieldSet unknownFieldSet) throws IOException {
		UnknownFieldSet.Builder result = null;
		Map<Integer, Field> fieldMap = unknownFieldSet.asMap();
		List<UnknownFieldSet> maybeUFS = new ArrayList<UnknownFieldSet>();
		for (Entry<Integer, Field> entry: fieldMap.entrySet()) {
			// The list is reused for every field, so it is cleared first to keep the previous
			// field's results out.
			maybeUFS.clear();
			// If any one value fails to parse, the exception leaves the loop before anything is
			// added, so the whole field stays as raw bytes.
			try {
				for (ByteString bs: entry.getValue().getLengthDelimitedList()) {
					InputStream bsis = bs.newInput();
					try {
						maybeUFS.add(formatter.parseMessage(bsis).getUnknownFields());
					} finally {
						bsis.close();
					}
				}
				// The list is empty when the field has no length-delimited values (varints, for
				// example), so those fields are left untouched.
				if (!maybeUFS.isEmpty()) {
					Field.Builder fieldBuilder = Field.newBuilder();
					for (UnknownFieldSet ufs: maybeUFS) {
						ufs = parseUnknownFields(formatter, ufs);
						fieldBuilder.addGroup(ufs);
					}
					// The builder is created lazily from the original set, which keeps untouched
					// fields; addField replaces the existing entry for this number.
					if (result == null)
						result = UnknownFieldSet.newBuilder(unknownFieldSet);
					result.addField(entry.getKey(), fieldBuilder.build());
				}
			} catch (InvalidProtocolBufferException ipbe) {
				// not a nested message; the field is left as it is
			} 
		}
		
		if (result != null)
			return result.build();
		else
			return unknownFieldSet;
	}

	private ProtobufDecodeResult decodeWithDescriptor(Transaction transaction, int directionMask, String descriptorSource, String messageType, Boolean isDelimited, ProtobufDescriptorFactory descriptorFactory) throws DescriptorMissingException, MessageTypeMissingException, IOException {
		// A missing desc or messageType raises its own exception type. That exception triggers the
		// heuristic fallback, and createExceptionView turns it into a header-specific message.
		if (descriptorSource == null)
			throw new DescriptorMissingException();
		
		if (messageType == null)
			throw new MessageTypeMissingException();
		
		
		ProtobufConfiguration protobufConfiguration = CharlesContext.getInstance().getConfiguration().getProtobufConfiguration();
		
		// The descriptor set is loaded from descriptorSource, with caching and time-to-live taken
		// from the global protobuf configuration.
		final ProtobufDescriptorSet descriptorSet = descriptorFactory.getDescriptorSet(
				 protobufConfiguration.isCacheDescriptors(), protobufConfiguration.getHeuristicTTL(), descriptorSource);
		
		InputStream bodyInput = getBodyStream(transaction, directionMask);
		try {
			SimpleFormatter formatter = descriptorSet.getFormatter(messageType);
			// isDelimited is never null here, because decodeBody passes either the set value or a
			// literal.
			return new ProtobufDecodeResult(formatter.getTypeRegistry(), formatter.getDescriptor(), isDelimited, formatter.parseMessages(bodyInput, isDelimited));
		} finally {
			bodyInput.close();
		}
	}

	@Override
	protected final TimeComparison createExceptionView(Transaction transaction, Throwable e) {
		// Throwables that match none of these checks fall through to the base class's exception
		// view.
		if (e instanceof DescriptorMissingException) {
			return createErrorView("No 'desc' parameter specified in Content-Type header");
		} else if (e instanceof MessageTypeMissingException) {
			return createErrorView("No 'messageType' parameter specified in Content-Type header");
		} else if (e instanceof IOException) {
			return createErrorView("IOException retrieving Protocol Buffers descriptor file: " + e.getClass().getName() + ":" + e.getMessage());
		} else if (e instanceof MimeTypeParseException) {
			return createErrorView("Error parsing Content-Type header: " + e.getMessage());
		} else if (e instanceof URISyntaxException) {
			return createErrorView("Error parsing descriptor URL from Content-Type header: " + e.getMessage());
		} else if (e instanceof DescriptorValidationException) {				
			return createErrorView("Error parsing the Protocol Buffers descriptor file: " + e.getMessage());
		} else if (e instanceof NoSuchMessageTypeException) {				
			return createErrorView("Message type specified in Content-Type header (" + ((NoSuchMessageTypeException)e).getMessageType() + ") was not found in specified descriptor file.");
		} else {
			return super.createExceptionView(transaction, e);
		}
	}
}
