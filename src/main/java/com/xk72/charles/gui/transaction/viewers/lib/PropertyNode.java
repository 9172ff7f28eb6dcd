/*
 * Reads the named getter again on every call, so the node shows the bean's current value each time
 * it is asked.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import java.beans.PropertyDescriptor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A labelled node whose value is a bean property, read each time it is shown.
 */
public class PropertyNode extends LabelledValueNode {

    private static final Logger log = Logger.getLogger("com.xk72.charles.gui.transaction.viewers.lib.PropertyNode");

    private final Object bean;
    private final String property;

    public PropertyNode(String label, Object bean, String property) {
        // The stored value stays null because getValue is overridden and never reads it.
        super(label, null);
        this.bean = bean;
        this.property = property;
    }

    @Override
    public Object getValue() {
        try {
            // Builds the getter name from the property, for example "statusCode" gives
            // getStatusCode. There is no write method, and an "is" getter is not looked for.
            return new PropertyDescriptor(property, bean.getClass(), "get" + Character.toUpperCase(property.charAt(0)) + property.substring(1), null).getReadMethod().invoke(bean);
        } catch (Exception e) {
            // Any failure gives null, including a missing getter, an empty property name or a null
            // bean.
            log.log(Level.FINE, "Cannot read property " + property, e);
            return null;
        }
    }

}
