package com.xk72.charles.gui.lib;

import javax.swing.JTable;

/**
 * Callback given a JTable to act on.
 */
public interface TableCallback
{
	public void onTable(JTable table);
}
