/*
 * Turns two line arrays and a diff's deltas into a list of rows, each pairing a left line index
 * with a right one, or -1 for none. A table model and renderer read that list to show line
 * numbers, texts and a tint per delta type. setDiff and clear replace the list and notify the
 * table.
 */
package com.xk72.charles.gui.transaction.diff;

import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.DeltaType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows two texts side by side, line against line, with the lines the deltas touch tinted by kind.
 */
public class DiffPresenter {
	private static final String[] COLUMNS = {"#", "Left", "#", "Right"};

	private static final class Row {
		final DeltaType type;
		final int left, right;

		Row(DeltaType type, int left, int right) {
			this.type = type;
			this.left = left;
			this.right = right;
		}
	}

	private final List<Row> rows = new ArrayList<Row>();
	/**
	 * Empty arrays until setDiff, so the model never sees null.
	 */
	private String[] left = new String[0], right = new String[0];
	private final Model model = new Model();
	private final JScrollPane component;

	public DiffPresenter() {
		JTable table = new JTable(model);
		table.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		table.setShowGrid(false);
		table.setDefaultRenderer(Object.class, new Renderer());
		table.getColumnModel().getColumn(0).setMaxWidth(50);
		table.getColumnModel().getColumn(2).setMaxWidth(50);
		component = new JScrollPane(table);
	}

	/**
	 * deltas are the AbstractDelta list of a java-diff-utils patch from left to right.
	 */
	public void setDiff(String[] left, String[] right, List<AbstractDelta<String>> deltas) {
		this.left = left;
		this.right = right;
		rows.clear();
		int l = 0, r = 0;
		for (AbstractDelta<String> delta : deltas) {
			// Lines before a delta are equal and advance both sides together; the walk only moves
			// forward, so the deltas are taken in source order.
			while (l < delta.getSource().getPosition())
				rows.add(new Row(DeltaType.EQUAL, l++, r++));
			int ls = delta.getSource().size(), rs = delta.getTarget().size();
			// A delta takes as many rows as the larger of its two sizes, with the shorter side
			// padded with -1. Example: left has 4 lines and right 5, and one CHANGE at position 1
			// has sizes 1 and 2; this gives (0,0) equal, (1,1) and (-1,2) changed, then (2,3) and
			// (3,4) equal from the tail loop.
			for (int i = 0; i < Math.max(ls, rs); i++)
				rows.add(new Row(delta.getType(), i < ls ? l++ : -1, i < rs ? r++ : -1));
		}
		// Emits the equal lines after the last delta, padding whichever side ends first.
		while (l < left.length || r < right.length)
			rows.add(new Row(DeltaType.EQUAL, l < left.length ? l++ : -1, r < right.length ? r++ : -1));
		model.fireTableDataChanged();
	}

	public JComponent getComponent() {
		return component;
	}

	public void clear() {
		rows.clear();
		left = right = new String[0];
		model.fireTableDataChanged();
	}

	private final class Model extends AbstractTableModel {
		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMNS[column];
		}

		public Object getValueAt(int rowIndex, int column) {
			Row row = rows.get(rowIndex);
			int line = column < 2 ? row.left : row.right;
			if (line < 0)
				return null;
			// Even columns show 1-based line numbers and odd columns the text; a -1 index gives
			// null, an empty cell.
			return column % 2 == 0 ? Integer.valueOf(line + 1) : (column < 2 ? left : right)[line];
		}
	}

	private final class Renderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Selected rows keep the selection colour. Otherwise the whole row takes the colour of
			// its delta type, and equal rows are reset to the table's background because the
			// renderer is reused.
			if (!isSelected) {
				DeltaType type = rows.get(row).type;
				setBackground(type == DeltaType.CHANGE ? DiffJTreeTable.CHANGED : type == DeltaType.DELETE ? new Color(0xffd0d0)
						: type == DeltaType.INSERT ? new Color(0xd0ffd0) : table.getBackground());
			}
			return this;
		}
	}
}
