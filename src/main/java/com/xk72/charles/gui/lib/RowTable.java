/*
 * A JTable over a RowTableModel that allows one selected row at a time. The table fills its
 * viewport's height even when it has few rows.
 */
package com.xk72.charles.gui.lib;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * A table of one object per row.
 */
public class RowTable extends JTable {

    public RowTable(RowTableModel<?> model) {
        super(model);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setFillsViewportHeight(true);
    }

    public RowTableModel<?> getRowModel() {
        return (RowTableModel<?>) getModel();
    }

}
