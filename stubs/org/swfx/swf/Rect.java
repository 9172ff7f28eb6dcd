/*
 * Part of the stand-in for an unavailable SWF library (see SWFMovie): a rectangle in twips.
 */
package org.swfx.swf;

public class Rect {

    private final int minX;
    private final int maxX;
    private final int minY;
    private final int maxY;

    public Rect(int minX, int maxX, int minY, int maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    public int getWidth() {
        return maxX - minX;
    }

    public int getHeight() {
        return maxY - minY;
    }

}
