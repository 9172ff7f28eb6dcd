/*
 * A tree table for decoded protobuf trees. The first two columns are packed to their content and
 * the third fills the remaining width. Rows whose node is a ProtobufTreeNode without a descriptor
 * are drawn in italics.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;

import java.awt.Component;
import java.awt.Font;

import javax.swing.table.TableCellRenderer;

class ProtocolBuffersTreeBodyViewerTable extends JTreeTable {
	ProtocolBuffersTreeBodyViewerTable(TreeTableModel model) {
		super(model);
	}

	@Override
	public void doLayout() {
		TableUtils.packColumn(this, 0, 5);
		TableUtils.packColumn(this, 1, 5);
		TableUtils.fillColumn(this, 2);
		super.doLayout();
	}

	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
		Component component = super.prepareRenderer(renderer, rowIndex, vColIndex);
		
		Object node = nodeForRow(rowIndex);
		// Swing reuses renderer components between cells, so the font is set in both directions;
		// otherwise italics from a heuristic row would carry over to later rows. Nodes of other
		// types count as non-heuristic, and deriving PLAIN also clears bold.
		boolean shouldBeInHeuristicMode = node instanceof ProtobufTreeNode && !((ProtobufTreeNode)node).hasDescriptor();
		
		Font font = component.getFont();
		
		if (shouldBeInHeuristicMode && !font.isItalic()) {
			component.setFont(font.deriveFont(Font.ITALIC));
		} else if (!shouldBeInHeuristicMode && font.isItalic()) {
			component.setFont(font.deriveFont(Font.PLAIN));
		}
			
		return component;
	}
}
