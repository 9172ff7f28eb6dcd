/*
 * Handles mouse presses and releases on a table header. A press sets the table's resizingColumns
 * flag and a release clears it, so width changes made in between are saved; a popup trigger on
 * either one opens a menu. The menu offers Clear Sort when a sorter exists and the table is
 * sorted. It has one check box per column to show or hide that column, and Reset Columns once
 * saved column state exists.
 */
package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.RowSorter;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

final class HeaderPopupListener extends MouseAdapter
{
    final MemoryJTable table;
    final RowSorter sorter;

    HeaderPopupListener(MemoryJTable table, RowSorter sorter)
    {
        this.table = table;
        this.sorter = sorter;
    }

    public final void mousePressed(MouseEvent e)
    {
        table.resizingColumns = true;
        // Popup triggers differ by platform, arriving on press on some and on release on others,
        // so both handlers check.
        if (e.isPopupTrigger())
        {
            showHeaderMenu(e);
            e.consume();
        }
    }

    public final void mouseReleased(MouseEvent e)
    {
        table.resizingColumns = false;
        if (e.isPopupTrigger())
        {
            showHeaderMenu(e);
            e.consume();
        }
    }

    private void showHeaderMenu(MouseEvent e)
    {
        JPopupMenu menu = new JPopupMenu();

        if (sorter != null && table.sorted)
        {
            menu.add(new ClearSortAction(this, "Clear Sort"));
            menu.addSeparator();
        }
        TableModel model = table.getModel();
        TableColumnModel colModel = table.getColumnModel();

        // Check states come from saved column positions if present, else from the model's initial
        // positions; with neither, every column starts checked.
        int[] initPositions = null;
        if (table.columnStates.isInitialised())
            initPositions = table.columnStates.positions;
        else if (model instanceof ColumnInfoTableModel)
            initPositions = ((ColumnInfoTableModel) model).getInitialPositions();

        for (int i = 0; i < table.columns.length; i++)
        {
            if (table.columns[i] != null)
            {
                final TableColumn col = table.columns[i];
                String name;
                if (model instanceof ColumnInfoTableModel)
                    name = ((ColumnInfoTableModel) model).getColumnFullName(col.getModelIndex());
                else
                    name = (String) col.getHeaderValue();
                // A negative position marks a hidden column, so its item starts unchecked;
                // positions are indexed like table.columns, not by view order.
                JCheckBoxMenuItem item = new JCheckBoxMenuItem(name, initPositions == null || initPositions[i] >= 0);
                item.addItemListener(new ColumnToggleListener(colModel, col));
                menu.add(item);
            }
        }

        if (table.columnStates != null && table.columnStates.isInitialised())
        {
            menu.addSeparator();
            menu.add(new ResetColumnsAction(this, "Reset Columns"));
        }

        final Component component = (Component) e.getSource();
        menu.show(component, e.getX(), e.getY());
    }
}
