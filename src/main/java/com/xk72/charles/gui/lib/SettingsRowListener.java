/*
 * On each change from the settings form panel, writes the panel's current value into the row list
 * model. It appends a new row when built with row index -1, else replaces that row.
 */
package com.xk72.charles.gui.lib;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class SettingsRowListener implements ChangeListener
{
    private int rowIndex;
    private RowListModel rowModel;
    private AbstractSettingsFormPanel panel;

    SettingsRowListener(AbstractSettingsFormPanel panel, int row, RowListModel rowModel)
    {
        this.panel = panel;
        this.rowIndex = row;
        this.rowModel = rowModel;
    }

    public final void stateChanged(ChangeEvent e)
    {
        if (rowIndex == -1)
            rowModel.addRow(panel.getValue());
        else
            rowModel.setRowAt(rowIndex, panel.getValue());
    }
}
