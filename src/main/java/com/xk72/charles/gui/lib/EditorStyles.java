package com.xk72.charles.gui.lib;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JEditorPane;
import javax.swing.UIManager;

/**
 * The look shared by the body text editors: a monospaced font and a small margin.
 */
public final class EditorStyles
{
    private EditorStyles()
    {
    }

    public static void apply(JEditorPane editor)
    {
        // 12 pt monospaced.
        editor.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        // 2 px top and bottom, 4 px left and right.
        editor.setMargin(new Insets(2, 4, 2, 4));
        // Lets setFont take effect for the styled kits too.
        editor.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
    }

    /**
     * The line-number margin is tinted only on a light text background, where the tint shows.
     */
    public static boolean isTintedMargin()
    {
        Color bg = UIManager.getColor("EditorPane.background");
        // An average RGB above 0xd6 (214) counts as light. White averages 255 and is tinted; a
        // background of 0x2b (43) is not. No colour set also gives a tint.
        return bg == null || (bg.getRed() + bg.getGreen() + bg.getBlue()) / 3 > 0xd6;
    }
}
