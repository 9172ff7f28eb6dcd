package com.xk72.charles.gui.lib;

import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * A tree cell renderer that shows only the node text, without folder or leaf icons.
 */
public class CharlesBasicTreeCellRenderer extends DefaultTreeCellRenderer
{
    public CharlesBasicTreeCellRenderer()
    {
        // All three icons are cleared, so no node kind shows one.
        setLeafIcon(null);
        setOpenIcon(null);
        setClosedIcon(null);
    }
}
