package com.xk72.charles.model;

import java.util.EventObject;

/**
 * A change in the model. The source is the node whose listeners are told first (the parent for
 * child events, the node itself for a change); getNode() is the node that was added, removed or
 * changed.
 */
public class ModelEvent extends EventObject {

    private final ModelNode node;

    /**
     * The source must not be null, since EventObject rejects a null source.
     */
    public ModelEvent(ModelNode source, ModelNode node) {
        super(source);
        this.node = node;
    }

    public ModelNode getNode() {
        return node;
    }

}
