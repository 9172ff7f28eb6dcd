/*
 * Paints whole rows of a tree table with CHANGED when their node is in a given set; DiffPresenter
 * reuses that colour for its changed lines.
 */
package com.xk72.charles.gui.transaction.diff;

import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;

import java.awt.Color;
import java.awt.Component;
import java.util.Collections;
import java.util.Set;

import javax.swing.table.TableCellRenderer;

/**
 * A tree table that tints the rows of nodes that differ from the other side of a comparison.
 */
public class DiffJTreeTable extends JTreeTable {
	static final Color CHANGED = new Color(0xffe8a0);

	/**
	 * Empty by default, so isChanged works before the first call to setChangedNodes.
	 */
	private Set<?> changedNodes = Collections.emptySet();

	public DiffJTreeTable(TreeTableModel model) {
		super(model);
	}

	public void setChangedNodes(Set<?> changedNodes) {
		this.changedNodes = changedNodes;
		repaint();
	}

	public boolean isChanged(int row) {
		return changedNodes.contains(nodeForRow(row));
	}

	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component c = super.prepareRenderer(renderer, row, column);
		// Selected rows keep the selection colour; other rows are set either way because renderer
		// components are shared between cells.
		if (!isRowSelected(row))
			c.setBackground(isChanged(row) ? CHANGED : getBackground());
		return c;
	}
}
