package com.xk72.charles.gui.lib;

import javax.swing.JTable;

/**
 * Callback given a JTable to act on.
 */
public interface TableCustomizer
{
	/**
	 * Called once by TableEditorPanel, before the table is put in its scroll pane.
	 */
	public void customize(JTable table);
}
