package com.xk72.charles.gui.lib;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

final class ColumnToggleListener implements ItemListener
{
    private TableColumnModel columnModel;
    private TableColumn column;

    ColumnToggleListener(TableColumnModel colModel, TableColumn col)
    {
        this.columnModel = colModel;
        this.column = col;
    }

    public final void itemStateChanged(ItemEvent e)
    {
        if (e.getStateChange() == ItemEvent.SELECTED)
        {
            // addColumn appends at the end, and the column is then moved to keep model order.
            // Example: with visible model indexes 0, 2, 5, adding 3 inserts at position 2, giving
            // 0, 2, 3, 5.
            columnModel.addColumn(column);

            final int modelIndex = column.getModelIndex();
            int insertIndex = columnInsertIndex(modelIndex);
            final int lastViewIndex = columnModel.getColumnCount() - 1;
            if (insertIndex != lastViewIndex)
                columnModel.moveColumn(lastViewIndex, insertIndex);
        }
        else
        {
            columnModel.removeColumn(column);
        }
    }

    // Returns the view position just after the visible column with the
    // highest model index below the given one, so that an added column
    // keeps the order it has in the model. The last column (the one just
    // added) is not considered.
    private int columnInsertIndex(int index)
    {
        int insertIndex = 0;
        int lastIdx = -1;
        for (int i = 0; i < columnModel.getColumnCount() - 1; i++)
        {
        	final int modelIndex = columnModel.getColumn(i).getModelIndex();
            if (modelIndex < index && modelIndex > lastIdx)
            {
                lastIdx = modelIndex;
                insertIndex = i + 1;
            }
        }
        return insertIndex;
    }
}
