package com.xk72.charles.gui.lib;

/**
 * A row list model that can also make the objects its editor works on.
 */
public abstract class RowTableModel<T> extends RowListModel<T> {

    /**
     * A new empty row for the editor to fill.
     */
    public abstract T newRow();

    /**
     * The object the editor changes, so that a cancelled edit leaves the row as it was.
     */
    public abstract T copyRow(T row);

}
