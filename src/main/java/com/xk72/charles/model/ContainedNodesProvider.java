/*
 * Interface for types that can report the model nodes they contain as a list.
 */
package com.xk72.charles.model;

import java.util.List;

public interface ContainedNodesProvider {
    public List<ModelNode> getContained();
}
