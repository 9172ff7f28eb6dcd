package com.xk72.amf.rpc;

/**
 * One remote call in an AMF message: named by the target it is addressed to.
 */
public class AMFMethod {

    /**
     * The body's target string as read. It may be empty.
     */
    private final String name;

    public AMFMethod(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
