/*
 * Callbacks for nodes anywhere below a model node being added, removed or changed, as opposed to
 * direct children only.
 */
package com.xk72.charles.model;

import java.util.EventListener;

public interface ModelDescendantListener extends EventListener {

    void modelDescendantAdded(ModelEvent event);

    void modelDescendantRemoved(ModelEvent event);

    void modelDescendantChanged(ModelEvent event);

}
