package com.xk72.charles.lib;

/**
 * Something the user can switch on and off, such as one rule of a tool.
 */
public interface Enableable {

    /**
     * Whether the thing is switched on; setEnabled switches it either way.
     */
    boolean isEnabled();

    void setEnabled(boolean enabled);

}
