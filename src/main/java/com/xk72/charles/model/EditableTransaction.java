package com.xk72.charles.model;

/**
 * A copy of a recorded transaction being edited before it is sent again. It is not itself a
 * Transaction; filters judge it by its source.
 */
public class EditableTransaction extends ModelNode {

    /**
     * Must not be null, because toString dereferences it.
     */
    private final Transaction source;

    public EditableTransaction(Transaction source) {
        this.source = source;
    }

    public Transaction getSource() {
        return source;
    }

    @Override
    public String toString() {
        return source.toString();
    }

}
