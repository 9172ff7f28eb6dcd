package com.xk72.charles.gui.lib;

import javax.swing.table.TableModel;

/**
 * A table model giving TableSorter values to compare that differ from the displayed ones.
 */
public interface ComparableTableModel extends TableModel
{
	/**
	 * The value TableSorter compares. It may differ from getValueAt.
	 */
	public Object getComparableValueAt(int rowIndex, int colIndex);

	/** Never null. */
	public Class<?> getComparableColumnClass(int colIndex);
}
