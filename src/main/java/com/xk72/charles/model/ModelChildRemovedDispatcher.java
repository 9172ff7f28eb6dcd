/*
 * Adapts the generic event dispatcher to ModelChildListener by delivering a ModelEvent to
 * modelChildRemoved; the casts throw ClassCastException for any other listener or event type.
 */
package com.xk72.charles.model;

import com.xk72.lib.EventDispatcher;

import java.util.EventListener;
import java.util.EventObject;

final class ModelChildRemovedDispatcher implements EventDispatcher {

    @Override
    public final void dispatch(EventListener listener, EventObject eventObject) {
        ModelChildListener modelListener = (ModelChildListener) listener;
        ModelEvent event = (ModelEvent) eventObject;
        modelListener.modelChildRemoved(event);
    }

}
