/*
 * Adapts the generic event dispatcher to ModelDescendantListener by delivering a ModelEvent to
 * modelDescendantChanged; the casts throw ClassCastException for any other listener or event type.
 */
package com.xk72.charles.model;

import com.xk72.lib.EventDispatcher;

import java.util.EventListener;
import java.util.EventObject;

final class ModelDescendantChangedDispatcher implements EventDispatcher {

    @Override
    public final void dispatch(EventListener listener, EventObject eventObject) {
        ModelDescendantListener modelListener = (ModelDescendantListener) listener;
        ModelEvent event = (ModelEvent) eventObject;
        modelListener.modelDescendantChanged(event);
    }

}
