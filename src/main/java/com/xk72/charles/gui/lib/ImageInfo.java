/*
 * Finds an image's width and height by giving the stream to the first ImageIO reader that claims
 * its format. The result stays in fields until the next read. A failed read can leave the previous
 * image's width and height in place, so callers check isValid before using them.
 */
package com.xk72.charles.gui.lib;

import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads the size of an image in any format ImageIO knows. Unreadable data only leaves it invalid.
 */
public class ImageInfo {

    private boolean valid;
    private int width;
    private int height;

    public void read(InputStream in) {
        // Cleared first, so any early exit or thrown error leaves the object invalid.
        valid = false;
        try (ImageInputStream iis = ImageIO.createImageInputStream(in)) {
            Iterator<ImageReader> readers = iis != null ? ImageIO.getImageReaders(iis) : null;
            if (readers != null && readers.hasNext()) {
                ImageReader reader = readers.next();
                try {
                    // Seek-forward-only and ignore-metadata are enough because only the size of
                    // the first image (index 0) is read.
                    reader.setInput(iis, true, true);
                    width = reader.getWidth(0);
                    height = reader.getHeight(0);
                    valid = true;
                } finally {
                    reader.dispose();
                }
            }
        } catch (Exception e) {
            // Any failure to read, including a format no reader claims, only marks the result
            // invalid and is never thrown on.
            valid = false;
        }
    }

    public boolean isValid() {
        return valid;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

}
