/*
 * Holds one object per row in a list and fires the matching table event for each change.
 */
package com.xk72.charles.gui.lib;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * A table model with one object per row. Subclasses give the columns from getRowAt.
 */
public abstract class RowListModel<T> extends AbstractTableModel
{
	private List<T> rows = new ArrayList<T>();

	public List<T> getRows()
	{
		return rows;
	}

	public void setRows(List<T> rows)
	{
		// The caller's list becomes the model's own list. Later changes made to it directly fire
		// no events.
		this.rows = rows;
		fireTableDataChanged();
	}

	public T getRowAt(int row)
	{
		return rows.get(row);
	}

	public void addRow(T row)
	{
		rows.add(row);
		// The appended row is the last index, so the insert event covers just size - 1.
		fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
	}

	public void setRowAt(int row, T value)
	{
		rows.set(row, value);
		fireTableRowsUpdated(row, row);
	}

	public void removeRow(int row)
	{
		rows.remove(row);
		fireTableRowsDeleted(row, row);
	}

	public int getRowCount()
	{
		return rows.size();
	}
}
