/*
 * Exposes a ProtobufTreeNode tree to the tree table by reading each node's children list directly,
 * so row order follows the order in which nodes were added.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.lib.treetable.AbstractTreeTableModel;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;

/**
 * Tree table over ProtobufTreeNodes: the field tree, its type and its value.
 */
class ProtobufTreeModel extends AbstractTreeTableModel {
	private static final String[] COLUMNS = {"Field", "Type", "Value"};

	ProtobufTreeModel(ProtobufTreeNode root) {
		super(root);
	}

	public int getColumnCount() {
		return COLUMNS.length;
	}

	public String getColumnName(int column) {
		return COLUMNS[column];
	}

	public Class<?> getColumnClass(int column) {
		// Column 0 holds the node itself and reports TreeTableModel.class; the other columns are
		// plain text.
		return column == 0 ? TreeTableModel.class : String.class;
	}

	public Object getValueAt(Object node, int column) {
		ProtobufTreeNode n = (ProtobufTreeNode)node;
		// Returning the node for column 0 lets the tree show its toString, which is the field
		// name.
		return column == 0 ? n : column == 1 ? n.getType() : n.getValue();
	}

	public Object getChild(Object parent, int index) {
		return ((ProtobufTreeNode)parent).children.get(index);
	}

	public int getChildCount(Object parent) {
		return ((ProtobufTreeNode)parent).children.size();
	}
}
