/*
 * Turns a single left click on a table header into a sort of the model column under the cursor,
 * with the shift key choosing the direction.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

/**
 * Sorts by the clicked header column: a plain click sorts ascending, a shift-click descending.
 */
final class HeaderSortListener extends MouseAdapter
{
	private final TableSorter sorter;
	private final JTable tableView;

	HeaderSortListener(JTable tableView, TableSorter sorter)
	{
		this.tableView = tableView;
		this.sorter = sorter;
	}

	public final void mouseClicked(MouseEvent e)
	{
		if (e.getButton() != MouseEvent.BUTTON1 || e.getClickCount() != 1)
			return;
		int viewColumn = tableView.getColumnModel().getColumnIndexAtX(e.getX());
		// The clicked view column is mapped to its model index, so the sort stays right after
		// columns are dragged into a new order.
		int column = tableView.convertColumnIndexToModel(viewColumn);
		if (column != -1)
			sorter.sortByColumn(column, !e.isShiftDown());
	}
}
