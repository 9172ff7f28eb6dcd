/*
 * Turns a decode result into nodes, wraps them in a tree model and returns a configured tree table
 * as the view.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.lib.TimeComparison;
import com.xk72.charles.model.Transaction;

/**
 * Shows the decoded messages as a tree of fields.
 */
public class ProtocolBuffersTreeBodyViewer extends ProtobufBaseViewer {
	@Override
	public String getTitle() {
		return "Protocol Buffers";
	}

	@Override
	protected TimeComparison buildView(ProtobufDecodeResult result, Transaction transaction) {
		return new TimeComparison(createTable(new ProtocolBuffersTreeBodyViewerTable(new ProtobufTreeModel(ProtobufTreeNode.create(result)))));
	}

	/**
	 * Also used by the diff viewer to set up both of its side tables the same way.
	 */
	static JTreeTable createTable(JTreeTable table) {
		// The root has an empty name, so it is hidden; root handles still let the top-level rows
		// be collapsed.
		table.getTree().setRootVisible(false);
		table.getTree().setShowsRootHandles(true);
		table.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
		TableUtils.configureTreeTable(table);
		return table;
	}
}
