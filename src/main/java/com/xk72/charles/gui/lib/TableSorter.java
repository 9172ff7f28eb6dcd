/*
 * Presents a wrapped table model's rows in sorted order through an index array that maps each view
 * row to a model row. sortByColumn sets one sort column and a direction, runs a stable merge sort
 * over the indexes and notifies table listeners. getValueAt and setValueAt go through the indexes.
 * Any model change event resets the indexes to model order without re-sorting. Values compare by
 * column type, with strings compared first by any number parsed from their start.
 */
package com.xk72.charles.gui.lib;

import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * Sorts the rows of a table model by column; numeric values extracted from
 * the start of string column values sort numerically.
 */
public class TableSorter extends TableMap
{
	private static final Logger log = Logger.getLogger("com.xk72.charles.gui.lib.TableSorter");

	/**
	 * indexes[viewRow] is the model row shown there; its length should match the model's row
	 * count, which checkModel warns about.
	 */
	private int indexes[];
	
	/**
	 * Sort columns in priority order; sortByColumn always leaves exactly one.
	 */
	private final Vector<Integer> sortingColumns = new Vector<Integer>();
	private boolean ascending = true;
	/**
	 * Counts compare calls during one sort, for the FINER log.
	 */
	private int compares;

	public TableSorter()
	{
		this.indexes = new int[0]; // For consistency.
	}

	public TableSorter(TableModel model)
	{
		setModel(model);
	}

	@Override
	public void setModel(TableModel model)
	{
		super.setModel(model);
		reallocateIndexes();
	}

	/**
	 * Returns -1, 0 or 1. A ComparableTableModel supplies separate sort values and a sort class;
	 * two nulls are equal and a null sorts before any value.
	 */
	public int compareRowsByColumn(int row1, int row2, int column)
	{
		Object value1;
		Object value2;
		final Class<?> type;
		final TableModel m = model;
		if (m instanceof ComparableTableModel)
		{
			value1 = ((ComparableTableModel) m).getComparableValueAt(row1, column);
			value2 = ((ComparableTableModel) m).getComparableValueAt(row2, column);
			type = ((ComparableTableModel) m).getComparableColumnClass(column);
		}
		else
		{
			value1 = m.getValueAt(row1, column);
			value2 = m.getValueAt(row2, column); 
			type = m.getColumnClass(column);			
		}

		if (value1 != null || value2 != null) // skip null values
		{ 
			if (value1 == null)
			{
				return -1;
			}
			else if (value2 == null)
			{
				return 1;
			}
			
			// Only classes whose direct superclass is Number, such as Integer or Double, compare
			// numerically, so 2 sorts before 10.
			if (type.getSuperclass() == java.lang.Number.class)
			{
				double d1 = ((Number) value1).doubleValue();
				double d2 = ((Number) value2).doubleValue();
				if (d1 < d2)
					return -1;
				else if (d1 > d2)
					return 1;
				else
					return 0;
			}
			else if (type == java.util.Date.class)
			{
				long dv1 = ((Date) value1).getTime();
				long dv2 = ((Date) value2).getTime();
				if (dv1 < dv2)
					return -1;
				else if (dv1 > dv2)
					return 1;
				else
					return 0;
			}
			else if (type == String.class)
			{
				String v1 = (String) value1;
				String v2 = (String) value2;
				// E.g. "10 KB" against "9 KB": prefixes 10 and 9 give a positive result, so
				// numeric order wins over text order, which would put "10 KB" first. Without
				// numeric prefixes, compareTo decides.
				int result = compareNumericPrefix(v1, v2);
				if (result == 0)
					result = v1.compareTo(v2);

				if (result < 0)
					return -1;
				else if (result > 0)
					return 1;
				else
					return 0;
			}
	        else if (type == Boolean.class)
	        {
	        	Boolean v1 = (Boolean) value1;
	        	Boolean v2 = (Boolean) value2;
	        	// false sorts before true.
	        	if (v1.booleanValue() == v2.booleanValue())
	        		return 0;
	        	else if (v1)
	        		return 1;
	        	else
	        		return -1;
	        }
			else
			{
				int result;
				// Any other type compares by its toString text.
				if ((result = value1.toString().compareTo(value2.toString())) < 0)
					return -1;
				else if (result > 0)
					return 1;
				else
					return 0;
			}
		}
		else
		{
			return 0;
		}
	}

	// Very ad-hoc solution to sort numeric prefixed text numerically
	private int compareNumericPrefix(String one, String two)
	{
		Double d1 = parseLeadingDouble(one);
		Double d2 = parseLeadingDouble(two);
		// A side with no numeric prefix counts as a tie, leaving the decision to plain text
		// comparison.
		if (d1 == null || d2 == null)
			return 0;
		else
			return d1.compareTo(d2);
	}

	/**
	 * Tries ever shorter prefixes, longest first, and returns the first that Double.parseDouble
	 * accepts, or null. E.g. "3.5s" fails whole and then "3.5" gives 3.5. Each failed attempt
	 * throws, so cost grows with string length.
	 */
	private static Double parseLeadingDouble(String str)
	{
		int i = str.length();
		while (i > 0)
		{
			try
			{
				return Double.parseDouble(str.substring(0, i--));
			}
			catch (NumberFormatException e)
			{
			}

		}
		return null;
	}

	/**
	 * Compares two model rows by each sort column in turn until one differs, negating the result
	 * for descending order.
	 */
	public int compare(int row1, int row2)
	{
		compares++;
		for (int level = 0; level < sortingColumns.size(); level++)
		{
			int column = sortingColumns.elementAt(level).intValue();
			int result = compareRowsByColumn(row1, row2, column);
			if (result != 0)
				return ascending ? result : -result;
		}
		return 0;
	}

	/**
	 * Resets to model order, dropping any sort; sortByColumn has to run again to re-sort.
	 */
	public void reallocateIndexes()
	{
		int rowCount = model.getRowCount();
		indexes = new int[rowCount];
		for (int row = 0; row < rowCount; row++)
			indexes[row] = row;
	}

	@Override
	public void tableChanged(TableModelEvent e)
	{
		if (log.isLoggable(Level.FINER))
			log.finer("Sorter: tableChanged");
		reallocateIndexes();
		super.tableChanged(e);
	}

	public void checkModel()
	{
		if (indexes.length != model.getRowCount())
		{
			if (log.isLoggable(Level.WARNING))
				log.warning("Sorter not informed of a change in model.");
		}
	}

	public void sort(Object sender)
	{
		checkModel();

		compares = 0;
		// Footer rows at the end stay out of the sort and keep their places; e.g. 10 rows with 2
		// footer rows sorts view rows 0 to 7 only.
		int endIndex = indexes.length;
		if (model instanceof FooterTableModel)
			endIndex -= ((FooterTableModel) model).getFooterRows();
		// The merge needs a second array holding the same indexes, so a copy is passed as the
		// source and the sorted result lands in indexes.
		shuttlesort(indexes.clone(), indexes, 0, endIndex);
		if (log.isLoggable(Level.FINER))
			log.finer("Compares: " + compares);
	}

	public void n2sort()
	{
		for (int row = 0; row < getRowCount(); row++)
			for (int row2 = row + 1; row2 < getRowCount(); row2++)
				if (compare(indexes[row], indexes[row2]) == -1)
					swap(row, row2);
	}

	// A stable merge sort that shuttles the indexes between the two arrays.
	public void shuttlesort(int from[], int to[], int low, int high)
	{
		// Ranges under two elements are already sorted. Each level sorts both halves into from,
		// using to as scratch, then merges from into to, which is why the arrays swap roles in the
		// recursive calls.
		if (high - low < 2)
			return;
		int middle = (low + high) / 2;
		shuttlesort(to, from, low, middle);
		shuttlesort(to, from, middle, high);

		int p = low;
		int q = middle;

		/*
		 * Short-cut: if the two halves are already in order, no further comparisons are needed and the sub-array is just copied.
		 * The short-cut is skipped when there are three or fewer elements.
		 */

		if (high - low >= 4 && compare(from[middle - 1], from[middle]) <= 0)
		{
			for (int i = low; i < high; i++)
				to[i] = from[i];
			return;
		}

		// A normal merge.

		for (int i = low; i < high; i++)
		{
			// Taking from the left half on ties keeps equal rows in their earlier order, which
			// makes the sort stable; q >= high means the right half is used up.
			if (q >= high || (p < middle && compare(from[p], from[q]) <= 0))
				to[i] = from[p++];
			else
				to[i] = from[q++];
		}
	}

	public void swap(int first, int second)
	{
		int temp = indexes[first];
		indexes[first] = indexes[second];
		indexes[second] = temp;
	}

	@Override
	public Object getValueAt(int aRow, int aColumn)
	{
		checkModel();
		// Rows past the index array give null instead of throwing, e.g. when the model has grown
		// before tableChanged arrives.
		if (aRow < indexes.length)
			return model.getValueAt(indexes[aRow], aColumn);
		else
			return null;
	}

	@Override
	public void setValueAt(Object aValue, int aRow, int aColumn)
	{
		checkModel();
		if (aRow < indexes.length)
			model.setValueAt(aValue, indexes[aRow], aColumn);
	}

	public void sortByColumn(int column)
	{
		sortByColumn(column, true);
	}

	public void sortByColumn(int column, boolean ascending)
	{
		this.ascending = ascending;
		sortingColumns.removeAllElements();
		sortingColumns.addElement(new Integer(column));
		sort(this);
		// Calls the parent's tableChanged because this class's override would reset the indexes
		// and undo the sort just made.
		super.tableChanged(new TableModelEvent(this));
	}

	// Installs a mouse listener on the table header.
	public void addMouseListenerToHeaderInTable(JTable table)
	{
		final TableSorter sorter = this;
		final JTable tableView = table;
		tableView.setColumnSelectionAllowed(false);
		final HeaderSortListener listMouseListener = new HeaderSortListener(tableView, sorter);
		final JTableHeader th = tableView.getTableHeader();
		th.addMouseListener(listMouseListener);
	}

	

}
