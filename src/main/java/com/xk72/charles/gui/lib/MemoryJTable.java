package com.xk72.charles.gui.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.RowSorter;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A table that remembers, under a key, which columns are shown, their order and the widths the
 * user dragged, so every table made with the same key starts the same way. The header popup
 * shows and hides columns and offers Clear Sort and Reset Columns.
 */
public class MemoryJTable extends javax.swing.JTable
{
	/**
	 * positions[modelColumn] is the view position, negative when hidden; null until first saved.
	 */
	static final class ColumnStates
	{
		/**
		 * Indexed by model column; widths cover hidden columns too.
		 */
		int[] positions;
		int[] widths;

		boolean isInitialised()
		{
			return positions != null;
		}
	}

	/** The layout last saved under each key, which a new table with the key starts from. */
	private static final Map<String, ColumnStates> states = new HashMap<String, ColumnStates>();

	boolean resizingColumns;
	boolean sorted;
	/** This table's own columns. */
	final ColumnStates columnStates = new ColumnStates();
	/**
	 * Shared by every table with this key; saves write to it and to columnStates together.
	 */
	private final ColumnStates savedStates;
	/** Every column in model order, shown or not. */
	final TableColumn[] columns;
	private final int[] defaultWidths;
	private boolean restoring;

	public MemoryJTable(String key, TableModel model, RowSorter<? extends TableModel> sorter)
	{
		super(model);
		// The map is shared by all tables.
		synchronized (states)
		{
			ColumnStates s = states.get(key);
			if (s == null)
				states.put(key, s = new ColumnStates());
			savedStates = s;
			// saveState always puts in new arrays rather than writing into these, so one table
			// never changes another's arrays in place.
			columnStates.positions = s.positions;
			columnStates.widths = s.widths;
		}
		// Otherwise a model structure change would rebuild the column model and lose the layout.
		setAutoCreateColumnsFromModel(false);
		TableColumnModel colModel = getColumnModel();
		// Read before applyState hides any column, so columns[] holds every model column.
		columns = new TableColumn[colModel.getColumnCount()];
		defaultWidths = new int[columns.length];
		for (int i = 0; i < columns.length; i++)
		{
			columns[i] = colModel.getColumn(i);
			// Kept so resetColumns can restore the model's widths.
			defaultWidths[i] = columns[i].getPreferredWidth();
			columns[i].addPropertyChangeListener(new ColumnWidthListener(this, columns[i]));
		}
		if (sorter != null)
		{
			setRowSorter(sorter);
			sorter.addRowSorterListener(new TableSorterListener(this, sorter));
		}
		getTableHeader().addMouseListener(new HeaderPopupListener(this, sorter));
		// Runs after the listeners are added. Its own column changes are not saved because
		// restoring is set.
		applyState();
	}

	public void scrollRowToVisible(int row)
	{
		scrollRectToVisible(getCellRect(row, 0, true));
	}

	/**
	 * Records the shown columns, their order and all preferred widths.
	 */
	void saveState(TableColumn changed)
	{
		int[] positions = new int[columns.length];
		int[] widths = new int[columns.length];
		for (int i = 0; i < columns.length; i++)
		{
			positions[i] = -1;
			widths[i] = columns[i] == null ? 0 : columns[i].getPreferredWidth();
		}
		TableColumnModel colModel = getColumnModel();
		for (int v = 0; v < colModel.getColumnCount(); v++)
			positions[colModel.getColumn(v).getModelIndex()] = v;
		columnStates.widths = savedStates.widths = widths;
		columnStates.positions = savedStates.positions = positions;
	}

	/**
	 * Forgets the saved state and shows the columns as the model first sets them out.
	 */
	public void resetColumns()
	{
		// Null positions make isInitialised false, so applyState falls back to the initial
		// positions and default widths.
		columnStates.positions = savedStates.positions = null;
		columnStates.widths = savedStates.widths = null;
		applyState();
	}

	private void applyState()
	{
		boolean saved = columnStates.isInitialised();
		// With no saved state and no ColumnInfoTableModel, every column is shown in model order.
		int[] positions = saved ? columnStates.positions
				: getModel() instanceof ColumnInfoTableModel ? ((ColumnInfoTableModel) getModel()).getInitialPositions() : null;
		List<TableColumn> shown = new ArrayList<TableColumn>();
		for (int i = 0; i < columns.length; i++)
		{
			if (columns[i] == null || (positions != null && positions[i] < 0))
				continue;
			columns[i].setPreferredWidth(saved ? columnStates.widths[i] : defaultWidths[i]);
			shown.add(columns[i]);
		}
		if (positions != null)
		{
			final int[] p = positions;
			// Sorting by stored view position rebuilds the saved order.
			shown.sort((a, b) -> p[a.getModelIndex()] - p[b.getModelIndex()]);
		}
		// Stops columnAdded and columnRemoved from saving the half-built layout.
		restoring = true;
		try
		{
			TableColumnModel colModel = getColumnModel();
			while (colModel.getColumnCount() > 0)
				colModel.removeColumn(colModel.getColumn(0));
			for (TableColumn col : shown)
				colModel.addColumn(col);
		}
		finally
		{
			restoring = false;
		}
	}

	// Column shows, hides and moves are kept as they happen (JTable listens to its column model).
	public void columnAdded(TableColumnModelEvent e)
	{
		super.columnAdded(e);
		columnsChanged();
	}

	public void columnRemoved(TableColumnModelEvent e)
	{
		super.columnRemoved(e);
		columnsChanged();
	}

	public void columnMoved(TableColumnModelEvent e)
	{
		super.columnMoved(e);
		// moveColumn also fires with equal indices while a column is dragged in place; the order
		// is unchanged then.
		if (e.getFromIndex() != e.getToIndex())
			columnsChanged();
	}

	private void columnsChanged()
	{
		// JTable's constructor adds columns before this class's fields are set, so they can still
		// be null here.
		if (columnStates != null && columns != null && !restoring)
			saveState(null);
	}
}
