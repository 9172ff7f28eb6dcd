/*
 * Shows a popup on a table's row with items that copy the row's value cell or name cell to the
 * system clipboard. The listener can be shared between tables because it takes the table from each
 * event's source.
 */
package com.xk72.charles.gui.lib;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

/**
 * A popup on a table row that copies the row's value or name cell to the clipboard.
 */
public class TableMouseListener extends MouseAdapter
{
    /**
     * Used directly in table.getValueAt, so these are view column indices.
     */
    private final int valueColumn;
    private final int nameColumn;

    public TableMouseListener(int valueColumn, int nameColumn)
    {
        this.valueColumn = valueColumn;
        this.nameColumn = nameColumn;
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
        maybePopup(e);
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        maybePopup(e);
    }

    private void maybePopup(MouseEvent e)
    {
        // Platforms raise the popup trigger on press or on release, so both events reach this
        // check. Events from anything other than a JTable are ignored.
        if (!e.isPopupTrigger() || !(e.getSource() instanceof JTable))
            return;
        JTable table = (JTable) e.getSource();
        int row = table.rowAtPoint(e.getPoint());
        if (row < 0)
            return;
        // The clicked row is selected, so the row the popup acts on is the one shown selected.
        table.setRowSelectionInterval(row, row);
        JPopupMenu menu = new JPopupMenu();
        menu.add(copyItem("Copy Value", table, row, valueColumn));
        menu.add(copyItem("Copy Name", table, row, nameColumn));
        menu.show(table, e.getX(), e.getY());
    }

    private static JMenuItem copyItem(String label, JTable table, int row, int column)
    {
        JMenuItem item = new JMenuItem(label);
        // The value is read when the popup is built, so the clipboard gets the cell as it was
        // then, even if the row changes before the click.
        Object value = table.getValueAt(row, column);
        // A null cell disables its item rather than copying the text "null".
        item.setEnabled(value != null);
        item.addActionListener(a -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(String.valueOf(value)), null));
        return item;
    }
}
