package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel whose enabled state is passed on to everything inside it.
 */
public class EnableAwareJPanel extends JPanel {

    public EnableAwareJPanel(LayoutManager layout) {
        super(layout);
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Every descendant takes the same state, so a child disabled on its own is enabled again
        // with the panel.
        setEnabled(this, enabled);
    }

    private static void setEnabled(Container c, boolean enabled) {
        for (Component child : c.getComponents()) {
            child.setEnabled(enabled);
            // A nested EnableAwareJPanel passes the state on through its own setEnabled, so the
            // recursion stops there.
            if (child instanceof Container && !(child instanceof EnableAwareJPanel)) {
                setEnabled((Container) child, enabled);
            }
        }
    }

    /**
     * Replaces whatever the panel holds with the given component.
     */
    public void setContent(Component content) {
        removeAll();
        // Added with the layout's default constraint.
        add(content);
        revalidate();
    }

}
