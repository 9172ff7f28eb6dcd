package com.xk72.charles.tools.lib;

import com.xk72.net.Locatable;

import java.util.Collection;

/**
 * A tool configuration whose rules apply to locations.
 */
public interface LocationUsingToolConfiguration {

    /**
     * Each element's location may hold * wildcards.
     */
    Collection<? extends Locatable> getUsedLocations();

}
