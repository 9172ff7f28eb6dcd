/*
 * Table model extension supplying initial column positions and full column names.
 */
package com.xk72.charles.gui.lib;

import javax.swing.table.TableModel;

public interface ColumnInfoTableModel extends TableModel
{
	public int[] getInitialPositions();

	public String getColumnFullName(int colIndex); 
}
