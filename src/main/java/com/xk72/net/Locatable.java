/*
 * Anything that can report a Location; a Location returns itself.
 */
package com.xk72.net;

public interface Locatable {
   Location getLocation();
}
