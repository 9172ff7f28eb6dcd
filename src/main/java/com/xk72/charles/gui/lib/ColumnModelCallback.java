/*
 * Callback interface that receives a table column model on each change notification.
 */
package com.xk72.charles.gui.lib;

import javax.swing.table.TableColumnModel;

public interface ColumnModelCallback
{
	public void columnModelChanged(TableColumnModel model);
}
