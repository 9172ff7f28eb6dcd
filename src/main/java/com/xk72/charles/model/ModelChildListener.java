/*
 * Callbacks for a model node's direct children being added or removed, and for the node itself
 * changing.
 */
package com.xk72.charles.model;

import java.util.EventListener;

public interface ModelChildListener extends EventListener {

    void modelChildAdded(ModelEvent event);

    void modelChildRemoved(ModelEvent event);

    void modelChanged(ModelEvent event);

}
