/*
 * Copies a column's actual width into its preferred width and saves the table's column state. It
 * only does this for width changes made while the table's resizingColumns flag is set, which
 * happens during a header mouse press.
 */
package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.TableColumn;

final class ColumnWidthListener implements PropertyChangeListener
{
    private TableColumn column;
    private MemoryJTable table;

    ColumnWidthListener(MemoryJTable table, TableColumn column)
    {
        this.table = table;
        this.column = column;
    }

    public final void propertyChange(PropertyChangeEvent pce)
    {
        if (table.resizingColumns && pce.getPropertyName().equals("width"))
        {
            column.setPreferredWidth(column.getWidth());
            table.saveState(column);
        }
    }
}
