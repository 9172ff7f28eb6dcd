package com.xk72.charles.gui.lib;

import javax.swing.table.TableModel;

/**
 * A table model whose last rows are footers (such as totals) that TableSorter keeps last.
 */
public interface FooterTableModel extends TableModel
{
	/**
	 * Counted within getRowCount, at its end. 0 means no footers.
	 */
	public int getFooterRows();
}
