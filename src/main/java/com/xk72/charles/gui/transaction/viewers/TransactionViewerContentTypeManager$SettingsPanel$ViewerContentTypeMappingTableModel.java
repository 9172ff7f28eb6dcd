/*
 * Shows the viewer mappings as a four-column table in which only the first column, the enabled
 * checkbox, can be edited. Each cell read fetches the mapping for that row and turns its location
 * and types into text, which is blank when a value is absent. Ticking the box does not change the
 * stored mapping; it stores a changed clone in its place through setRowAt.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.lib.RowTableModel;

/**
 * The mappings as table rows: enabled, location, request type and response type.
 */
class TransactionViewerContentTypeManager$SettingsPanel$ViewerContentTypeMappingTableModel
        extends RowTableModel<TransactionViewerContentTypeManager$ViewerContentTypeMapping> {

    /**
     * The checkbox column has an empty header.
     */
    private static final String[] COLUMNS = {"", "Location", "Request Type", "Response Type"};

    public int getColumnCount() {
        return COLUMNS.length;
    }

    public String getColumnName(int column) {
        return COLUMNS[column];
    }

    public Class<?> getColumnClass(int column) {
        // Reporting Boolean for column 0 makes the table draw and edit that column as a checkbox.
        return column == 0 ? Boolean.class : String.class;
    }

    public boolean isCellEditable(int row, int column) {
        // Location and types cannot be changed here; only the enabled flag can.
        return column == 0;
    }

    public Object getValueAt(int row, int column) {
        final TransactionViewerContentTypeManager$ViewerContentTypeMapping m = getRowAt(row);
        switch (column) {
            case 0:
                return m.isEnabled();
            case 1:
                // A mapping with no location shows an empty cell instead of failing.
                return m.getLocation() == null ? "" : m.getLocation().toString();
            case 2:
                return describe(m.getRequestType());
            default:
                return describe(m.getResponseType());
        }
    }

    /**
     * A missing config and a config with no type both give an empty cell.
     */
    private static String describe(TransactionViewerContentTypeManager$ViewerContentTypeConfig c) {
        return c == null || c.getType() == null ? "" : c.getType().toString();
    }

    public void setValueAt(Object value, int row, int column) {
        if (column == 0) {
            // The clone is changed and then stored, so the mapping object already held for the row
            // is never altered.
            final TransactionViewerContentTypeManager$ViewerContentTypeMapping m = copyRow(getRowAt(row));
            // A null or non-Boolean value counts as disabled.
            m.setEnabled(Boolean.TRUE.equals(value));
            setRowAt(row, m);
        }
    }

    public TransactionViewerContentTypeManager$ViewerContentTypeMapping newRow() {
        return new TransactionViewerContentTypeManager$ViewerContentTypeMapping();
    }

    public TransactionViewerContentTypeManager$ViewerContentTypeMapping copyRow(TransactionViewerContentTypeManager$ViewerContentTypeMapping row) {
        return row.clone();
    }

}
