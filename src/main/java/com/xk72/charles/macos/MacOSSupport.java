package com.xk72.charles.macos;

/**
 * Platform helper created by reflection. This build has no macOS integration, so it is never
 * available.
 */
public class MacOSSupport {

    /**
     * Always false, so callers skip any macOS-specific behaviour.
     */
    public boolean isAvailable() {
        return false;
    }

}
