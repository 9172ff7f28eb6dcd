/*
 * Decodes both bodies into node trees, walks the two trees together to gather the nodes that
 * differ on each side, then builds two tree tables that mark those nodes and puts them in a
 * horizontal split. compare goes down only into nodes that found a partner, so a subtree missing
 * on one side is marked at its top node only. Any failure while decoding or building is shown as
 * an exception view instead of the split.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.diff.DiffJTreeTable;
import com.xk72.charles.gui.transaction.viewers.lib.TimeComparison;
import com.xk72.charles.model.Transaction;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * Shows the message trees of a transaction and of its diff partner side by side, tinting the
 * fields that differ.
 */
public class DiffProtocolBuffersTreeBodyViewer extends ProtobufDiffViewerBase {
	@Override
	public String getTitle() {
		return "Protocol Buffers Tree Diff";
	}

	@Override
	public boolean accepts(Transaction transaction, int directionMask) {
		// The partner transaction is stored as a property under the same key as
		// TransactionViewer.DIFF_PROPERTY.
		Transaction diff = (Transaction)transaction.getProperty("Transaction.Diff");
		// The partner is checked first, and both bodies must pass the base viewer's check for this
		// direction.
		return diff != null && super.accepts(diff, directionMask) && super.accepts(transaction, directionMask);
	}

	@Override
	public TimeComparison createView(Transaction transaction, int directionMask) {
		try {
			ProtobufTreeNode root1 = ProtobufTreeNode.create(decodeBody(transaction, directionMask));
			// The partner's body is decoded in the same direction, so request is compared with
			// request and response with response.
			ProtobufTreeNode root2 = ProtobufTreeNode.create(decodeBody((Transaction)transaction.getProperty("Transaction.Diff"), directionMask));
			// Nodes do not override equals, so each set holds node identities, one set per side.
			Set<ProtobufTreeNode> changed1 = new HashSet<ProtobufTreeNode>(), changed2 = new HashSet<ProtobufTreeNode>();
			compare(root1, root2, changed1, changed2);
			DiffJTreeTable table1 = new SideTable(new ProtobufTreeModel(root1));
			DiffJTreeTable table2 = new SideTable(new ProtobufTreeModel(root2));
			JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(show(table1, changed1)), new JScrollPane(show(table2, changed2)));
			// Extra width is shared equally between the two sides.
			split.setResizeWeight(0.5);
			return new TimeComparison(split);
		} catch (Exception ex) {
			return createExceptionView(transaction, ex);
		}
	}

	private static DiffJTreeTable show(DiffJTreeTable table, Set<ProtobufTreeNode> changed) {
		ProtocolBuffersTreeBodyViewer.createTable(table);
		// getRowCount is read on every pass, so rows that appear after an expansion are expanded
		// too, and the whole tree ends up open.
		for (int row = 0; row < table.getTree().getRowCount(); row++)
			table.getTree().expandRow(row);
		table.setChangedNodes(changed);
		return table;
	}

	/**
	 * Pairs children by name and position among equal names; a node without a partner, or whose
	 * type or value differs, is changed.
	 */
	private static void compare(ProtobufTreeNode n1, ProtobufTreeNode n2, Set<ProtobufTreeNode> changed1, Set<ProtobufTreeNode> changed2) {
		// Children of the second node are looked up by key; matched records which of them were
		// paired.
		Map<String, ProtobufTreeNode> others = index(n2);
		Set<ProtobufTreeNode> matched = new HashSet<ProtobufTreeNode>();
		for (Map.Entry<String, ProtobufTreeNode> e : index(n1).entrySet()) {
			// Keys include a count of each name, so the second "a" on one side pairs only with the
			// second "a" on the other.
			ProtobufTreeNode c1 = e.getValue(), c2 = others.get(e.getKey());
			// A child with no partner is marked on its own side, and its subtree is not walked.
			if (c2 == null) {
				changed1.add(c1);
				continue;
			}
			matched.add(c2);
			// Both type and value are compared. Message nodes have an empty value, so a message is
			// marked only when its type differs or it is unpaired.
			if (!c1.getType().equals(c2.getType()) || !c1.getValue().equals(c2.getValue())) {
				changed1.add(c1);
				changed2.add(c2);
			}
			// Recurses for every paired child, even one already marked, so that differences deeper
			// down are also found.
			compare(c1, c2, changed1, changed2);
		}
		// Whatever was never paired exists only on the second side.
		for (ProtobufTreeNode c2 : others.values())
			if (!matched.contains(c2))
				changed2.add(c2);
	}

	private static Map<String, ProtobufTreeNode> index(ProtobufTreeNode node) {
		Map<String, ProtobufTreeNode> map = new HashMap<String, ProtobufTreeNode>();
		Map<String, Integer> counts = new HashMap<String, Integer>();
		for (ProtobufTreeNode child : node.children) {
			// The count starts at 1, so children named a, b, a get the keys a#1, b#1 and a#2.
			Integer n = counts.merge(child.toString(), 1, Integer::sum);
			map.put(child + "#" + n, child);
		}
		return map;
	}

	@Override
	protected void showView(Transaction transaction, TimeComparison view) {
		// The split pane scrolls each side itself, so it goes straight into the panel.
		JComponent panel = getComponent();
		// Replaces the base placing, which would wrap the view in one more scroll pane.
		panel.removeAll();
		if (view != null)
			panel.add(view.getComponent(), BorderLayout.CENTER);
		panel.revalidate();
		panel.repaint();
	}

	/**
	 * Diff tree table for either side, with three columns. The first two are sized before
	 * super.doLayout(), and column 2 takes the remaining width.
	 */
	private class SideTable extends DiffJTreeTable {
		SideTable(TreeTableModel model) {
			super(model);
		}

		@Override
		public void doLayout() {
			// The first two columns are packed to their content before the base layout runs, so
			// fillColumn can give column 2 all the width that remains.
			TableUtils.packColumn(this, 0, 5);
			TableUtils.packColumn(this, 1, 5);
			TableUtils.fillColumn(this, 2);
			super.doLayout();
		}
	}
}
