package com.xk72.charles.gui.lib;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads /icons/SET/NAME.png from the class path; a missing icon gives a blank 16x16 placeholder
 * described as SET/NAME.
 */
public final class IconLoader {

    private IconLoader() {
    }

    public static Icon load(String name, String set) {
        final URL url = IconLoader.class.getResource("/icons/" + set + "/" + name + ".png");
        // A missing resource gives a transparent image, never null. Its description names the icon
        // that was not found.
        return url != null ? new ImageIcon(url) : new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), set + "/" + name);
    }

}
