package com.xk72.charles.tools;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Settings of a tool that the user can switch on and off as a whole.
 */
public abstract class AbstractEnabledToolConfiguration {

    private boolean toolEnabled;

    /**
     * Transient so it is not saved with the settings; readResolve builds a new one after loading.
     */
    protected transient PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    public boolean isToolEnabled() {
        return toolEnabled;
    }

    public void setToolEnabled(boolean toolEnabled) {
        // Fires no property change, so listeners are not told of this.
        this.toolEnabled = toolEnabled;
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.removePropertyChangeListener(l);
    }

    /**
     * Loading from XML skips field initialisers, so the transient support is made again here.
     */
    protected Object readResolve() {
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new PropertyChangeSupport(this);
        }
        return this;
    }

}
