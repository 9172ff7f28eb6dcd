package com.xk72.charles.gui.transaction.viewers.lib;

/**
 * A tree node with a label, shown in the tree, and a value for the value column.
 */
public class LabelledValueNode {

    private final String label;
    private final Object value;

    public LabelledValueNode(String label, Object value) {
        this.label = label;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        // The tree draws a node by toString, so this is the label, not the value.
        return label;
    }

}
