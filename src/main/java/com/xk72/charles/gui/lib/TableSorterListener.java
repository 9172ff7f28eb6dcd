/*
 * Keeps the table's sorted flag in step with whether the row sorter has any sort keys;
 * HeaderPopupListener reads that flag to offer Clear Sort. After each sort, it scrolls the
 * selected row, if any, back into view.
 */
package com.xk72.charles.gui.lib;

import javax.swing.RowSorter;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;

final class TableSorterListener implements RowSorterListener
{
    private RowSorter sorter;
    private MemoryJTable table;

    TableSorterListener(MemoryJTable table, RowSorter sorter)
    {
        this.table = table;
        this.sorter = sorter;
    }

    public final void sorterChanged(RowSorterEvent event)
    {
        table.sorted = !sorter.getSortKeys().isEmpty();
        if (event.getType() == RowSorterEvent.Type.SORTED)
        {
            int row = table.getSelectedRow();
            if (row != -1)
                table.scrollRowToVisible(row);
        }
    }
}
