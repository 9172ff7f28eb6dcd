/*
 * Builds the whole tree at once from a decode result: create picks the top-level shape, addFields
 * walks the fields that carry a descriptor and recurses into nested messages, and addUnknown adds
 * fields known only by number. Nodes cannot be changed once built; their name, type and value
 * strings feed the tree columns and the diff comparison.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.google.protobuf.UnknownFieldSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One row of a decoded message tree: a message or field with its type and value. Fields decoded
 * without a descriptor are known only by number.
 */
public class ProtobufTreeNode {
	private final String name;
	private final String type;
	private final String value;
	/**
	 * True for nodes built from descriptor fields and false for unknown-field nodes.
	 */
	private final boolean descriptor;
	/**
	 * Read directly by ProtobufTreeModel and by the diff viewer's index.
	 */
	final List<ProtobufTreeNode> children = new ArrayList<ProtobufTreeNode>();

	ProtobufTreeNode(String name, String type, String value, boolean descriptor) {
		this.name = name;
		this.type = type;
		this.value = value;
		this.descriptor = descriptor;
	}

	/**
	 * The root of a result: its messages when delimited, else the fields of its one message.
	 */
	static ProtobufTreeNode create(ProtobufDecodeResult result) {
		// The root's empty name is never shown because the table hides its root.
		ProtobufTreeNode root = new ProtobufTreeNode("", "", "", true);
		List<Message> messages = result.getMessages();
		// A single undelimited message is flattened into the root. Otherwise, for example with two
		// delimited messages, the root gets children [0] and [1], each typed by its message's full
		// name.
		if (!result.isDelimited() && messages.size() == 1) {
			root.addFields(messages.get(0));
		} else {
			for (int i = 0; i < messages.size(); i++) {
				Message m = messages.get(i);
				ProtobufTreeNode node = new ProtobufTreeNode("[" + i + "]", m.getDescriptorForType().getFullName(), "", true);
				node.addFields(m);
				root.children.add(node);
			}
		}
		return root;
	}

	private void addFields(Message message) {
		// getAllFields lists only the fields that are set, so fields left unset add no rows.
		for (Map.Entry<FieldDescriptor, Object> e : message.getAllFields().entrySet()) {
			FieldDescriptor f = e.getKey();
			// A singular value is wrapped in a one-element list, so one loop handles both kinds of
			// field.
			List<?> values = f.isRepeated() ? (List<?>)e.getValue() : Collections.singletonList(e.getValue());
			// Messages and groups are typed by their message's full name; scalars use the
			// lower-case enum name, for example INT32 becomes "int32".
			String type = f.getType() == FieldDescriptor.Type.MESSAGE || f.getType() == FieldDescriptor.Type.GROUP
					? f.getMessageType().getFullName() : f.getType().name().toLowerCase(Locale.ROOT);
			for (int i = 0; i < values.size(); i++) {
				Object v = values.get(i);
				// Repeated elements are named by index, such as tags[0] and tags[1].
				String name = f.isRepeated() ? f.getName() + "[" + i + "]" : f.getName();
				// A message node leaves its value empty, and its fields become its children.
				ProtobufTreeNode node = new ProtobufTreeNode(name, type, v instanceof Message ? "" : text(v), true);
				if (v instanceof Message)
					node.addFields((Message)v);
				children.add(node);
			}
		}
		// Unknown fields come after the known ones in each message.
		addUnknown(message.getUnknownFields());
	}

	private void addUnknown(UnknownFieldSet fields) {
		// The field number becomes the node's name.
		for (Map.Entry<Integer, UnknownFieldSet.Field> e : fields.asMap().entrySet()) {
			String name = String.valueOf(e.getKey());
			UnknownFieldSet.Field f = e.getValue();
			// Each value of each wire type becomes its own node, so one unknown number can give
			// several rows with the same name.
			for (Long v : f.getVarintList())
				children.add(new ProtobufTreeNode(name, "varint", String.valueOf(v), false));
			for (Integer v : f.getFixed32List())
				children.add(new ProtobufTreeNode(name, "fixed32", String.valueOf(v), false));
			for (Long v : f.getFixed64List())
				children.add(new ProtobufTreeNode(name, "fixed64", String.valueOf(v), false));
			for (ByteString v : f.getLengthDelimitedList())
				children.add(new ProtobufTreeNode(name, "bytes", text(v), false));
			for (UnknownFieldSet g : f.getGroupList()) {
				ProtobufTreeNode node = new ProtobufTreeNode(name, "message", "", false);
				node.addUnknown(g);
				children.add(node);
			}
		}
	}

	private static String text(Object v) {
		if (v instanceof ByteString) {
			ByteString bs = (ByteString)v;
			// Valid UTF-8 is shown as text; any other bytes are shown escaped.
			return bs.isValidUtf8() ? bs.toStringUtf8() : TextFormat.escapeBytes(bs);
		}
		return String.valueOf(v);
	}

	public boolean hasDescriptor() {
		return descriptor;
	}

	String getType() {
		return type;
	}

	String getValue() {
		return value;
	}

	@Override
	public String toString() {
		// Used as the tree label and as the base of the diff viewer's pairing keys.
		return name;
	}
}
