/*
 * Wraps another model-node comparator and inverts its order, turning any ascending sort in this
 * package into a descending one.
 */
package com.xk72.charles.model;

import java.util.Comparator;

final class ReversedComparator implements Comparator {
    private Comparator<ModelNode> delegate;

    public ReversedComparator(final Comparator<ModelNode> delegate) {
        this.delegate = delegate;
    }

    private int compareReversed(final ModelNode o1, final ModelNode o2) {
        // Swapping the arguments inverts the result: if the delegate returns -1 for (a, b), this
        // call returns the delegate's answer for (b, a), which places a after b.
        return delegate.compare(o2, o1);
    }

    @Override
    public final int compare(Object o1, Object o2) {
        return compareReversed((ModelNode) o1, (ModelNode) o2);
    }
}
