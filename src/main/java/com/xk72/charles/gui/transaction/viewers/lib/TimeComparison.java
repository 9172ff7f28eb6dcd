package com.xk72.charles.gui.transaction.viewers.lib;

import javax.swing.JComponent;

/**
 * The components of one built view: the main component, an optional secondary one shown beside it
 * as the row header (such as line numbers), and an optional error shown above it.
 */
public class TimeComparison {

    private final JComponent component;
    private final JComponent secondaryComponent;
    private final JComponent errorComponent;

    public TimeComparison(JComponent component) {
        // No row header and no error.
        this(component, null, null);
    }

    public TimeComparison(JComponent component, JComponent secondaryComponent) {
        this(component, secondaryComponent, null);
    }

    /**
     * The secondary and error components may be null; BaseTransactionViewer.showView skips them.
     */
    public TimeComparison(JComponent component, JComponent secondaryComponent, JComponent errorComponent) {
        this.component = component;
        this.secondaryComponent = secondaryComponent;
        this.errorComponent = errorComponent;
    }

    public JComponent getComponent() {
        return component;
    }

    public JComponent getSecondaryComponent() {
        return secondaryComponent;
    }

    public JComponent getErrorComponent() {
        return errorComponent;
    }

}
