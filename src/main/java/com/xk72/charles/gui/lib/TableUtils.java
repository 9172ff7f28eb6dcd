/*
 * Sizes table columns from their content. A column's preferred width is the widest of its header
 * and every rendered cell. That width can be set with a margin, or a column can be given whatever
 * view width the others leave. Column numbers are view indices into the column model.
 */
package com.xk72.charles.gui.lib;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import com.xk72.charles.gui.lib.treetable.JTreeTable;

/**
 * Column sizing for tables: pack a column to its content, or let one take the width left over.
 */
public final class TableUtils
{
    private TableUtils()
    {
    }

    public static void configureColumns(JTable table, int[] columns, int margin)
    {
        for (int column : columns)
            packColumn(table, column, margin);
    }

    public static void packColumn(JTable table, int column, int margin)
    {
        TableColumn col = table.getColumnModel().getColumn(column);
        // The margin is added on both sides. For example, content 80 and margin 4 give 88.
        int width = preferredWidth(table, column) + 2 * margin;
        col.setPreferredWidth(width);
        // The current width is set as well as the preferred width, so the change shows without
        // waiting for a layout pass.
        col.setWidth(width);
    }

    /**
     * Gives the column the view width the other columns leave, but never less than its content.
     */
    public static void fillColumn(JTable table, int column)
    {
        Component parent = table.getParent();
        // The viewport width is used when the table is in a scroll pane, since the table itself
        // may be wider or narrower than what is visible.
        int available = parent instanceof JViewport ? parent.getWidth() : table.getWidth();
        int others = 0;
        for (int i = 0; i < table.getColumnCount(); i++)
        {
            if (i != column)
                others += table.getColumnModel().getColumn(i).getWidth();
        }
        // For example, a viewport of 500 with other columns totalling 300 gives 200. If the others
        // total 400 and the content needs 150, the result is max(100, 150) = 150.
        int width = Math.max(available - others, preferredWidth(table, column));
        TableColumn col = table.getColumnModel().getColumn(column);
        col.setPreferredWidth(width);
        col.setWidth(width);
    }

    public static void configureTreeTable(JTreeTable table)
    {
        // Auto-resize is turned off, so column widths stay as set here.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.getTableHeader().setReorderingAllowed(false);
        table.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
    }

    private static int preferredWidth(JTable table, int column)
    {
        TableColumn col = table.getColumnModel().getColumn(column);
        TableCellRenderer header = col.getHeaderRenderer() != null ? col.getHeaderRenderer() : table.getTableHeader().getDefaultRenderer();
        // The header renderer is asked with row -1, the value JTable uses for the header.
        int width = header.getTableCellRendererComponent(table, col.getHeaderValue(), false, false, -1, column).getPreferredSize().width;
        for (int row = 0; row < table.getRowCount(); row++)
        {
            // prepareRenderer fills the renderer with the cell's real value and state. Every row
            // is visited, so the cost grows with the row count.
            Component c = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
            width = Math.max(width, c.getPreferredSize().width);
        }
        return width;
    }
}
