package com.xk72.charles.model;

/**
 * Test for choosing model nodes.
 */
public interface ModelNodeFilter {

    /**
     * @return true if the node should be accepted (in some fashion)
     */
    boolean accept(ModelNode node);

}
