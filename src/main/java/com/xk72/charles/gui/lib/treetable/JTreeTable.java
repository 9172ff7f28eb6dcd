/*
 * Makes a table whose tree column is painted by a single JTree. The tree is stretched to the whole
 * table's height and shifted up for each cell, so it shows the row being drawn. The table's rows
 * are the tree's visible rows through an adapter model, which fires a full data change whenever a
 * node expands or collapses. Table selection is copied to the tree. The tree column's editor never
 * edits: it forwards mouse events to the tree, which is how clicks expand and collapse nodes.
 */
package com.xk72.charles.gui.lib.treetable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A table whose tree column is drawn by a JTree that shares the table's rows. Clicks in the tree
 * column go to the tree, so nodes expand and collapse there.
 */
public class JTreeTable extends JTable
{
    protected final TreeTableCellRenderer tree;

    public JTreeTable(TreeTableModel model)
    {
        // The tree is built before the model is set, because the adapter registers its expansion
        // listener on the tree.
        tree = new TreeTableCellRenderer(model);
        super.setModel(new TreeTableModelAdapter(model));
        // Cells whose column class is TreeTableModel are drawn by the tree and sent to the
        // forwarding editor.
        setDefaultRenderer(TreeTableModel.class, tree);
        setDefaultEditor(TreeTableModel.class, new TreeTableCellEditor());
        setShowGrid(false);
        setIntercellSpacing(new Dimension(0, 0));
        // Tree and table row heights must match, or the tree's rows drift away from the table's
        // rows.
        tree.setRowHeight(getRowHeight());
        getSelectionModel().addListSelectionListener(e -> {
            // Rows are shared one to one, so the table's selected row is the tree's row number.
            int row = getSelectedRow();
            if (row < 0)
                tree.clearSelection();
            else
                tree.setSelectionRow(row);
        });
    }

    public JTree getTree()
    {
        return tree;
    }

    public Object nodeForRow(int row)
    {
        // Rows outside the tree's visible rows give a null path, and so a null node.
        TreePath path = tree.getPathForRow(row);
        return path == null ? null : path.getLastPathComponent();
    }

    @Override
    public void setRowHeight(int rowHeight)
    {
        super.setRowHeight(rowHeight);
        // Called from JTable's constructor before the tree exists.
        if (tree != null)
            tree.setRowHeight(rowHeight);
    }

    @Override
    public boolean getScrollableTracksViewportWidth()
    {
        // The table stretches to the viewport only while its preferred width is narrower.
        // Otherwise it keeps its width and scrolls sideways.
        return getParent() != null && getPreferredSize().width < getParent().getWidth();
    }

    protected class TreeTableCellRenderer extends JTree implements TableCellRenderer
    {
        private int visibleRow;

        TreeTableCellRenderer(TreeTableModel model)
        {
            super(model);
        }

        @Override
        public void setBounds(int x, int y, int w, int h)
        {
            // The tree always starts at y 0 and is as tall as the whole table, whatever height the
            // cell asks for.
            super.setBounds(x, 0, w, JTreeTable.this.getHeight());
        }

        @Override
        public void paint(Graphics g)
        {
            // The tree is shifted up by the rows before the cell's row. For example, row 3 with
            // row height 16 is drawn at -48, so row 3's node falls inside the cell.
            g.translate(0, -visibleRow * getRowHeight());
            super.paint(g);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            // Tracks the table's selection colours so the tree cell matches the rest of its row.
            setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            // Stored for paint, which runs right after this call for the same cell.
            visibleRow = row;
            return this;
        }
    }

    /**
     * Never edits: it hands mouse presses in the tree column to the tree.
     */
    private class TreeTableCellEditor extends AbstractCellEditor implements TableCellEditor
    {
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
        {
            return tree;
        }

        public Object getCellEditorValue()
        {
            return null;
        }

        @Override
        public boolean isCellEditable(EventObject e)
        {
            if (e instanceof MouseEvent)
            {
                MouseEvent me = (MouseEvent) e;
                for (int col = 0; col < getColumnCount(); col++)
                {
                    if (getColumnClass(col) == TreeTableModel.class)
                    {
                        // The x position is made relative to the tree column. y is left as is
                        // because the tree's rows start at the table's top.
                        int x = me.getX() - getCellRect(0, col, true).x;
                        // The event is re-sent to the tree, so the tree handles the click itself.
                        tree.dispatchEvent(new MouseEvent(tree, me.getID(), me.getWhen(), me.getModifiersEx(), x, me.getY(), me.getClickCount(), me.isPopupTrigger(), me.getButton()));
                        break;
                    }
                }
            }
            // Always false, so the table never enters editing. Getting here only serves to pass
            // the click on.
            return false;
        }
    }

    private class TreeTableModelAdapter extends AbstractTableModel
    {
        private final TreeTableModel model;

        TreeTableModelAdapter(TreeTableModel model)
        {
            this.model = model;
            tree.addTreeExpansionListener(new TreeExpansionListener()
            {
                public void treeExpanded(TreeExpansionEvent event)
                {
                    // Expanding or collapsing changes the tree's row count, so the whole table is
                    // refreshed.
                    fireTableDataChanged();
                }

                public void treeCollapsed(TreeExpansionEvent event)
                {
                    fireTableDataChanged();
                }
            });
        }

        public int getRowCount()
        {
            // Only visible tree rows are table rows. Children of collapsed nodes have no row.
            return tree.getRowCount();
        }

        public int getColumnCount()
        {
            return model.getColumnCount();
        }

        @Override
        public String getColumnName(int column)
        {
            return model.getColumnName(column);
        }

        @Override
        public Class<?> getColumnClass(int column)
        {
            return model.getColumnClass(column);
        }

        public Object getValueAt(int row, int column)
        {
            // The table row is mapped to the tree node at that row, and the model gives the
            // column's value for that node.
            return model.getValueAt(nodeForRow(row), column);
        }

        @Override
        public boolean isCellEditable(int row, int column)
        {
            // Only the tree column reports editable, so only its mouse events reach the forwarding
            // editor.
            return model.getColumnClass(column) == TreeTableModel.class;
        }
    }
}
