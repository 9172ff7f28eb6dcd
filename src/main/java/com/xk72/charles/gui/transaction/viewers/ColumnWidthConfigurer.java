/*
 * Table customizer that passes the table to TableUtils.configureColumns with column indices 1, 2
 * and 3 and the value 5; the mapping settings table uses it.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.lib.TableCustomizer;
import com.xk72.charles.gui.lib.TableUtils;

import javax.swing.JTable;

final class ColumnWidthConfigurer

        implements TableCustomizer {

    @Override
    public final void customize(final JTable table) {

        TableUtils.configureColumns(table, new int[]{1, 2, 3}, 5);

    }

}
