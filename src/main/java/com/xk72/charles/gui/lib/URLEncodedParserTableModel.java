/*
 * Shows a name/value parser's entries as a two-column table of strings, Name then Value, one row
 * per entry. It reads the parser on every call rather than keeping a copy. Any column index other
 * than 0 is treated as the Value column.
 */
package com.xk72.charles.gui.lib;

import javax.swing.table.AbstractTableModel;

import com.xk72.charles.lib.NameValueParser;

public class URLEncodedParserTableModel extends AbstractTableModel
{
    private final NameValueParser parser;

    public URLEncodedParserTableModel(NameValueParser parser)
    {
        this.parser = parser;
    }

    // Table Model overrides
    public int getColumnCount()
    {
        return 2;
    }

    public Class<?> getColumnClass(int colIndex)
    {
        return String.class;
    }

    public String getColumnName(int index)
    {
        if (index == 0)
            return "Name";
        else
            return "Value";
    }

    public int getRowCount()
    {
        return parser.size();
    }

    public Object getValueAt(int rowIndex, int colIndex)
    {
        if (colIndex == 0)
            return parser.get(rowIndex).getName();
        else
            return parser.get(rowIndex).getValue();
    }
}
