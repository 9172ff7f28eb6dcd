/*
 * Adapts a parsed MultipartBody to a two-column tree table. The body is the root, each part is a
 * child, and qualifying attachment parts get two detail children. getChildCount and getChild must
 * agree. A body has getPartCount children, fetched from getParts by index. An attachment with a
 * non-empty client file name or a positive length has Size and Content-Type children; every other
 * node is a leaf. Column 0 returns the node itself for the tree column, and column 1 returns its
 * value.
 */
package com.xk72.charles.gui.transaction.viewers.multipart;

import com.xk72.charles.gui.lib.treetable.AbstractTreeTableModel;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.viewers.lib.LabelledValueNode;
import com.xk72.charles.gui.transaction.viewers.lib.PropertyNode;
import com.xk72.charles.lib.ByteFormatter;
import com.xk72.charles.lib.multipart.MultipartAttachment;
import com.xk72.charles.lib.multipart.MultipartBody;
import com.xk72.charles.lib.multipart.MultipartNameValue;

public class MultipartTreeModel extends AbstractTreeTableModel{
	public MultipartTreeModel(MultipartBody multipartBody) {
		super(multipartBody);
	}
	
	@Override
	public final int getColumnCount() {
		return 2;
	}
	
	@Override
	public final Class<?> getColumnClass(int column) {
		if (column == 0) {
			// Declaring column 0 as TreeTableModel makes the tree table draw the tree in that
			// column.
			return TreeTableModel.class;
		} else {
			return String.class;
		}
	}
	
	@Override
	public final String getColumnName(int column) {
		if (column == 0) {
			return "Name";
		} else {
			return "Value";
		}
	}

	@Override
	public final Object getValueAt(Object node, int column) {
		if (column == 0) {
			return node;
		} else {
			
			if (node instanceof MultipartNameValue) {
				MultipartNameValue nameValue = (MultipartNameValue)node;
				// For an attachment part, the Value column shows the client file name instead of
				// the attachment object.
				if (nameValue.isAttachment()) {
					MultipartAttachment attachment = (MultipartAttachment)nameValue.getValue();
					return attachment.getClientFileName();
				} else {
					return nameValue.getValue();
				}
			} else if (node instanceof LabelledValueNode) {
				return ((LabelledValueNode)node).getValue();
			} else {
				return null;
			}
			
		}
	}
	
	@Override
	public Object getChild(Object parent, int index) {
		if (parent instanceof MultipartBody) {
			MultipartBody body = (MultipartBody)parent;
			return body.getParts().get(index);
		} else if (parent instanceof MultipartNameValue) {
			MultipartNameValue nameValue = (MultipartNameValue)parent;
			if (nameValue.isAttachment()) {
				MultipartAttachment attachment = (MultipartAttachment)nameValue.getValue();
				switch (index) {
				// These children are built anew on every call, so the node objects differ between
				// calls. Size is getLength formatted by ByteFormatter, and Content-Type reads the
				// attachment's contentType property.
				case 0:	return new LabelledValueNode("Size", new ByteFormatter().formatBytes(attachment.getLength()));
				case 1:	return new PropertyNode("Content-Type", attachment, "contentType");
				}
			}
		}
		
		// Reached for an attachment index other than 0 or 1, for non-attachment parts and for any
		// other parent type.
		return null;
	}
	
	@Override
	public int getChildCount(Object parent) {
		if (parent instanceof MultipartBody) {
			MultipartBody body = (MultipartBody)parent;
			return body.getPartCount();
		} else if (parent instanceof MultipartNameValue) {
			MultipartNameValue nameValue = (MultipartNameValue)parent;
			if (nameValue.isAttachment()) {
				MultipartAttachment attachment = (MultipartAttachment)nameValue.getValue();
				String clientFileName;
				// && binds tighter than ||, so this reads (name non-null and non-empty) or length
				// > 0. For example, an unnamed attachment of 0 bytes stays a leaf, while one of 10
				// bytes gets two children.
				if ((clientFileName = attachment.getClientFileName()) != null && clientFileName.length() > 0 || attachment.getLength() > 0)
					return 2;
			}
		}
		
		return 0;
	}
	
	/**
	 * Checks only the root's direct parts and returns true at the first one that has children.
	 */
	public final boolean hasExpandableChildren() {
		Object root = getRoot();
		int childCount = getChildCount(root);
		for (int i = 0; i < childCount; i++) {
			if (getChildCount(getChild(root, i)) > 0)
				return true;
		}
		return false;
	}
}
