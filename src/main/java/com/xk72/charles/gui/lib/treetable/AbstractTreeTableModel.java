/*
 * Base for tree table models, holding the root and the tree model listeners. Subclasses supply
 * getChild, getChildCount and the column methods.
 */
package com.xk72.charles.gui.lib.treetable;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * Base for read-only tree table models: subclasses give getChild, getChildCount and the columns.
 */
public abstract class AbstractTreeTableModel implements TreeTableModel
{
    protected Object root;
    /**
     * Listeners are kept in the shared EventListenerList for subclasses to fire tree events to.
     */
    protected final EventListenerList listenerList = new EventListenerList();

    public AbstractTreeTableModel(Object root)
    {
        this.root = root;
    }

    public Object getRoot()
    {
        return root;
    }

    public boolean isLeaf(Object node)
    {
        // A node counts as a leaf exactly when it has no children at this moment.
        return getChildCount(node) == 0;
    }

    /**
     * Left empty, so edits made through the tree change nothing in the model.
     */
    public void valueForPathChanged(TreePath path, Object newValue)
    {
    }

    public int getIndexOfChild(Object parent, Object child)
    {
        // The scan is linear in the number of children and calls getChildCount on every pass.
        for (int i = 0; i < getChildCount(parent); i++)
        {
            // Children are matched by identity (==), not equals. An equal but different object
            // gives -1.
            if (getChild(parent, i) == child)
                return i;
        }
        return -1;
    }

    public void addTreeModelListener(TreeModelListener l)
    {
        listenerList.add(TreeModelListener.class, l);
    }

    public void removeTreeModelListener(TreeModelListener l)
    {
        listenerList.remove(TreeModelListener.class, l);
    }
}
